/*
 * Applies the Java plugin, creates the jflex extension, declares a dependency-scope configuration
 * whose default dependency is JFlex at the extension's version, and adds a resolvable classpath
 * configuration that extends it. Every JFlexTask then takes the extension's values as conventions,
 * plus that classpath. One default task is registered to read lexer specs under src/main/jflex,
 * and its output becomes a main Java source directory. encodingToCharset turns an encoding name
 * into a Charset and reports a bad name as a GradleException.
 */
package org.braritor.gradle.jflex

import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.nio.charset.UnsupportedCharsetException
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.BasePlugin
import org.gradle.api.tasks.SourceSetContainer

/**
 * JFlex plugin.
 */
public class JFlexPlugin : Plugin<Project> {

    public companion object {

        /** Plugin ID. */
        public const val PLUGIN_ID: String = "org.braritor.jflex"

        /** Name of the JFlex configuration: JFlex dependencies. */
        public const val JFLEX_CONFIGURATION: String = "jflex"

        /**
         * Name of the JFlex classpath configuration: JFlex with default dependencies,
         * as configured from [JFlexExtension]. Extends JFlex configuration.
         */
        public const val JFLEX_CLASSPATH_CONFIGURATION: String = "jflexClasspath"

        /** Default JFlex version. */
        public const val DEFAULT_JFLEX_VERSION: String = "1.9.1"

        /** Name of the JFlex task. */
        public const val DEFAULT_JFLEX_TASK_NAME: String = "jflex"

        /**
         * Both lookup failures are rethrown as GradleException with the name quoted, so a bad
         * encoding fails the build with a readable message; for example "UTF-8" simply returns
         * that charset.
         */
        @Suppress("SpellCheckingInspection")
        internal fun encodingToCharset(name: String): Charset {
            return try {
                Charset.forName(name)
            } catch (e: IllegalCharsetNameException) {
                throw GradleException("Illegal encoding: \"$name\"", e)
            } catch (e: UnsupportedCharsetException) {
                throw GradleException("Unsupported encoding: \"$name\"", e)
            }
        }

    }

    override fun apply(project: Project): Unit = project.run {
        // This must come first, since the final step looks up SourceSetContainer by type and would
        // fail if the java plugin had not added it.
        pluginManager.apply("java")

        val extension = extensions.create(
            JFlexExtension.NAME,
            JFlexExtension::class.java,
            this,
        )

        val jflexConfiguration = configurations.dependencyScope(JFLEX_CONFIGURATION) { configuration ->
            configuration.description = "JFlex dependencies."

            // Runs only if nothing is declared in jflex, and reads jflexVersion at that time, so a
            // version set later in the build script is still used.
            configuration.defaultDependencies { dependencies ->
                dependencies.add(project.dependencies.create("de.jflex:jflex:${extension.jflexVersion.get()}"))
            }
        }

        val jflexClasspathConfiguration = configurations.resolvable(JFLEX_CLASSPATH_CONFIGURATION) { configuration ->
            configuration.description = "JFlex classpath."

            configuration.extendsFrom(jflexConfiguration.get())
        }

        // configureEach also reaches tasks that users register themselves; conventions only apply
        // where a task property is not set directly, so per-task settings win.
        tasks.withType(JFlexTask::class.java).configureEach { jflexTask ->
            jflexTask.encoding.convention(extension.encoding)
            // With no extension value, task "jflex" writes to build/generated/sources/jflex/java;
            // using the task name keeps separate tasks apart.
            jflexTask.outputDirectory.convention(
                extension.outputDirectory.orElse(
                    layout.buildDirectory.dir("generated/sources/${jflexTask.name}/java")
                )
            )
            jflexTask.skeletonFile.convention(extension.skeletonFile)
            jflexTask.skipDfaMin.convention(extension.skipDfaMin)
            jflexTask.jlex.convention(extension.jlex)
            jflexTask.dump.convention(extension.dump)
            jflexTask.legacyDot.convention(extension.legacyDot)
            jflexTask.quiet.convention(extension.quiet)
            jflexTask.warnUnused.convention(extension.warnUnused)
            jflexTask.warnNeverMatch.convention(extension.warnNeverMatch)
            jflexTask.warnEmptyMatch.convention(extension.warnEmptyMatch)
            jflexTask.warnCupsymAfterCup.convention(extension.warnCupsymAfterCup)
            jflexTask.warnUnicodeTooLong.convention(extension.warnUnicodeTooLong)
            jflexTask.warnAll.convention(extension.warnAll)
            jflexTask.jflexClasspath.setFrom(jflexClasspathConfiguration)
        }

        val jflexTaskProvider = tasks.register(DEFAULT_JFLEX_TASK_NAME, JFlexTask::class.java) { jflexTask ->
            jflexTask.description = "Generates the lexers with JFlex."
            jflexTask.group = BasePlugin.BUILD_GROUP
            jflexTask.inputFiles.setFrom(
                fileTree(layout.projectDirectory.dir("src/main/jflex"))
                    .include(listOf("jflex", "jlex", "lex", "flex").map { "**/*.$it" })
            )
        }

        // Passing the task provider adds its outputs as a source directory and makes Java
        // compilation depend on the task.
        extensions.getByType(SourceSetContainer::class.java)
            .getByName("main")
            .java
            .srcDir(jflexTaskProvider)
    }

}
