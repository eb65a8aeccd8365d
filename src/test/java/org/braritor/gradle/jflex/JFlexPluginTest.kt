/*
 * Checks that applying the plugin by its id wires up everything a Java build needs. It also holds
 * two helpers that JFlexTaskTest reuses: one builds a project in a temporary directory with the
 * plugin applied, and the other runs a task's actions directly.
 */
package org.braritor.gradle.jflex

import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A project on [dir] with the plugin applied by its id, as a build script would, and Maven Central. */
internal fun jflexProject(dir: File): Project = ProjectBuilder.builder().withProjectDir(dir).build().also {
    // The plugin is applied through its id string rather than its class, so the test also covers
    // the id's registration.
    it.pluginManager.apply(JFlexPlugin.PLUGIN_ID)
    it.repositories.mavenCentral()
}

/** Runs the task's actions as Gradle would. */
internal fun runActions(task: Task) = task.actions.forEach { it.execute(task) }

class JFlexPluginTest {

    @Test
    fun `applying the plugin by id sets up extension, configurations, task and source dir`(@TempDir dir: File) {
        val project = jflexProject(dir)

        assertTrue(project.plugins.hasPlugin(JavaPlugin::class.java))
        assertTrue(project.extensions.getByName("jflex") is JFlexExtension)
        val jflex = project.configurations.getByName("jflex")
        // The set must equal exactly the jflex configuration, so dependencies declared on jflex
        // reach the classpath that runs JFlex.
        assertEquals(setOf(jflex), project.configurations.getByName("jflexClasspath").extendsFrom)
        val task = project.tasks.getByName("jflex")
        assertTrue(task is JFlexTask)
        assertEquals("build", task.group)
        val javaDirs = project.extensions.getByType(SourceSetContainer::class.java).getByName("main").java.srcDirs
        // The actual source directories are passed as the failure message, to show what was found
        // instead.
        assertTrue(File(dir, "build/generated/sources/jflex/java") in javaDirs, javaDirs.toString())
        val compileJava = project.tasks.getByName("compileJava")
        // The check passes only if compileJava depends on the jflex task, so generated lexers
        // exist before compilation.
        assertTrue(task in compileJava.taskDependencies.getDependencies(compileJava))
    }

}
