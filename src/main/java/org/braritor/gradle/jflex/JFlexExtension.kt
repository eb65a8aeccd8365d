package org.braritor.gradle.jflex

import java.nio.charset.Charset
import kotlin.text.Charsets
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Optional

/**
 * Extension for configuring [JFlexTask] tasks.
 *
 * Default values are configured using [Property.convention].
 */
public abstract class JFlexExtension internal constructor(
    private val project: Project,
) {

    public companion object {

        /** Name of the extension. */
        public const val NAME: String = "jflex"

    }

    /**
     * Gradle creates the abstract properties before this block runs, so conventions can be set
     * here. Values set in build scripts override them, and each JFlexTask takes these values as
     * its own conventions.
     */
    init {
        // Read lazily when the jflex configuration falls back to its default dependency, so a
        // version set later in the build script still applies.
        jflexVersion.convention(JFlexPlugin.DEFAULT_JFLEX_VERSION)
        // Stored as a charset name, not a Charset, so the property holds a plain string value.
        encoding.convention(Charsets.UTF_8.name())
        skipDfaMin.convention(false)
        jlex.convention(false)
        dump.convention(false)
        legacyDot.convention(false)
        quiet.convention(false)
        warnUnused.convention(false)
        warnNeverMatch.convention(false)
        warnEmptyMatch.convention(false)
        warnCupsymAfterCup.convention(false)
        warnUnicodeTooLong.convention(false)
        warnAll.convention(false)
    }

    /** JFlex version. */
    public abstract val jflexVersion: Property<String>

    /** Source encoding. */
    public abstract val encoding: Property<String>

    /**
     * Source encoding.
     *
     * Shorthand for
     * ```
     * encoding.set(charset.name())
     * ```
     */
    public fun encoding(charset: Charset) {
        // charset.name() gives the canonical name, e.g. "UTF-8" for Charsets.UTF_8.
        this.encoding.set(charset.name())
    }

    /** Destination directory of the generated lexers. */
    public abstract val outputDirectory: DirectoryProperty

    /**
     * Destination directory of the generated lexers, the path of which will be resolved relative to the project
     * directory, using [project.file].
     */
    public fun outputDirectory(outputDirectory: Any) {
        // project.file resolves a relative path against the project directory, e.g. "gen" becomes
        // <projectDir>/gen. Absolute paths are kept as they are.
        this.outputDirectory.set(project.file(outputDirectory))
    }

    /** External skeleton file to use, or null to use a built-in skeleton file. */
    @get:Optional
    public abstract val skeletonFile: RegularFileProperty

    /**
     * External skeleton file to use, the path of which will be resolved relative to the project directory, using
     * [project.file].
     */
    public fun skeletonFile(skeletonFile: Any) {
        // When left unset, the property is absent and tasks inherit no skeleton.
        this.skeletonFile.set(project.file(skeletonFile))
    }

    /**
     * Skips DFA minimization:
     * produces faster lexers but takes considerably more space.
     */
    public abstract val skipDfaMin: Property<Boolean>

    /**
     * Turns on JLex compatibility mode.
     */
    public abstract val jlex: Property<Boolean>

    /**
     * Dumps all regular expressions and the corresponding NFA states.
     */
    public abstract val dump: Property<Boolean>

    /**
     * Makes the dot (.) metacharacter match `[^\n]` instead of `[^\n\r\u000B\u000C\u0085\u2028\u2029]`.
     */
    public abstract val legacyDot: Property<Boolean>

    /**
     * Suppresses all progress messages.
     */
    public abstract val quiet: Property<Boolean>

    /**
     * Lists all regular expressions unused due to rule priorities.
     */
    public abstract val warnUnused: Property<Boolean>

    /**
     * Lists all non-break rules which never match.
     */
    public abstract val warnNeverMatch: Property<Boolean>

    /**
     * Lists all alternatives which match empty.
     */
    public abstract val warnEmptyMatch: Property<Boolean>

    /**
     * Lists symbols from rules after [cup] was called.
     */
    public abstract val warnCupsymAfterCup: Property<Boolean>

    /**
     * Warns if a Unicode character that is too long to represent
     * has been encountered (only available in compatibility mode).
     */
    public abstract val warnUnicodeTooLong: Property<Boolean>

    /**
     * Turns on all warnings.
     */
    public abstract val warnAll: Property<Boolean>

}
