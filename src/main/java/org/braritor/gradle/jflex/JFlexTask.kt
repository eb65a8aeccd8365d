package org.braritor.gradle.jflex

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.SkipWhenEmpty
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Generates Java lexers from grammar files by running JFlex in a JVM of its own.
 *
 * Its conventions come from [JFlexExtension].
 */
public abstract class JFlexTask : DefaultTask() {

    /** Runs JFlex; injected by Gradle. */
    @get:Inject
    protected abstract val execOperations: ExecOperations

    /** Source encoding. */
    @get:Input
    public abstract val encoding: Property<String>

    /** Destination directory of the generated lexers. */
    @get:OutputDirectory
    public abstract val outputDirectory: DirectoryProperty

    /** External skeleton file to use, or absent to use the built-in skeleton file. */
    @get:InputFile
    @get:Optional
    public abstract val skeletonFile: RegularFileProperty

    /** Skips DFA minimization. */
    @get:Input
    public abstract val skipDfaMin: Property<Boolean>

    /** Turns on JLex compatibility mode. */
    @get:Input
    public abstract val jlex: Property<Boolean>

    /** Dumps all regular expressions and the corresponding NFA states. */
    @get:Input
    public abstract val dump: Property<Boolean>

    /** Makes the dot (.) metacharacter match `[^\n]`. */
    @get:Input
    public abstract val legacyDot: Property<Boolean>

    /** Suppresses all progress messages. */
    @get:Input
    public abstract val quiet: Property<Boolean>

    /** Lists all regular expressions unused due to rule priorities. */
    @get:Input
    public abstract val warnUnused: Property<Boolean>

    /** Lists all non-break rules which never match. */
    @get:Input
    public abstract val warnNeverMatch: Property<Boolean>

    /** Lists all alternatives which match empty. */
    @get:Input
    public abstract val warnEmptyMatch: Property<Boolean>

    /** Lists symbols from rules after [cup] was called. */
    @get:Input
    public abstract val warnCupsymAfterCup: Property<Boolean>

    /** Warns if a Unicode character that is too long to represent has been encountered. */
    @get:Input
    public abstract val warnUnicodeTooLong: Property<Boolean>

    /** Turns on all warnings. */
    @get:Input
    public abstract val warnAll: Property<Boolean>

    /** Classpath holding JFlex. */
    @get:Classpath
    public abstract val jflexClasspath: ConfigurableFileCollection

    /** Grammar files; the task is skipped when there are none. */
    @get:InputFiles
    @get:SkipWhenEmpty
    public abstract val inputFiles: ConfigurableFileCollection

    /** Runs JFlex's main class on all [inputFiles]; fails when JFlex fails. */
    @TaskAction
    public fun generate() {
        val charset = JFlexPlugin.encodingToCharset(encoding.get())
        val options = mapOf(
            skipDfaMin to "--nomin",
            jlex to "--jlex",
            dump to "--dump",
            legacyDot to "--legacydot",
            quiet to "--quiet",
            warnUnused to "--warn-unused",
            warnNeverMatch to "--warn-never-match",
            warnEmptyMatch to "--warn-empty-match",
            warnCupsymAfterCup to "--warn-cupsym-after-cup",
            warnUnicodeTooLong to "--warn-unicode-too-long",
            warnAll to "--warn-all",
        )
        execOperations.javaexec { spec ->
            spec.classpath = jflexClasspath
            spec.mainClass.set("jflex.Main")
            spec.args("-d", outputDirectory.get().asFile.absolutePath, "--encoding", charset.name())
            skeletonFile.orNull?.let { spec.args("--skel", it.asFile.absolutePath) }
            options.filterKeys { it.get() }.values.forEach { spec.args(it) }
            spec.args(inputFiles.files.map { it.absolutePath })
        }
    }

}
