/*
 * Runs the jflex task against real grammars in temporary directories, with JFlex resolved from
 * Maven Central. Each test writes a grammar, or changes the extension or dependencies, then runs
 * the actions and inspects the generated sources, the jar names, or the exception thrown. Together
 * they cover default output, extension settings passed through as JFlex options, conventions on
 * user-registered tasks, how the JFlex version is chosen, and failures from bad encodings or bad
 * grammars.
 */
package org.braritor.gradle.jflex

import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JFlexTaskTest {

    /**
     * The grammar is small but complete. The catch-all `[^]` rule makes every input character
     * match, and trimIndent strips the indentation so that `%%` starts at column zero.
     */
    private val grammar = """
        package a;
        %%
        %class Lexer
        %standalone
        %%
        [a-z]+ { System.out.println(yytext()); }
        [^] { }
    """.trimIndent()

    /**
     * The grammar is written before the project is built, under the source path the default task
     * is expected to read.
     */
    private fun projectWithGrammar(dir: File, text: String = grammar): Project {
        File(dir, "src/main/jflex/a").mkdirs()
        File(dir, "src/main/jflex/a/Lexer.flex").writeText(text)
        return jflexProject(dir)
    }

    /**
     * Reading the files resolves the configuration, which downloads the jars.
     */
    private fun jarNames(project: Project) =
        project.configurations.getByName("jflexClasspath").files.map { it.name }

    @Test
    fun `default task generates the lexer with the default JFlex`(@TempDir dir: File) {
        val project = projectWithGrammar(dir)

        runActions(project.tasks.getByName("jflex"))

        assertTrue("jflex-1.9.1.jar" in jarNames(project))
        // The single call fails if there is no Lexer.java or more than one. The file is searched
        // for by walking the tree because it may sit below a package directory.
        val lexer = File(dir, "build/generated/sources/jflex/java").walk().single { it.name == "Lexer.java" }
        assertTrue("class Lexer" in lexer.readText())
    }

    @Test
    fun `extension settings reach the task and JFlex`(@TempDir dir: File) {
        val project = projectWithGrammar(dir)
        val jflexJar = project.configurations.getByName("jflexClasspath").files.single { it.name == "jflex-1.9.1.jar" }
        // The stock skeleton is copied out of the JFlex jar, and a marker line is prepended to it.
        // If the marker shows up in the lexer, the --skel option was passed.
        val skeleton = ZipFile(jflexJar).use { it.getInputStream(it.getEntry("jflex/skeleton.default")).reader().readText() }
        File(dir, "my.skeleton").writeText("  // my skeleton\n$skeleton")
        val extension = project.extensions.getByType(JFlexExtension::class.java)
        // The relative path "gen" resolves against the project directory, and the check at the end
        // of this test looks for the lexer there.
        extension.outputDirectory("gen")
        extension.skeletonFile("my.skeleton")
        // Every flag is turned on at once, so the run fails if JFlex rejects any of the generated
        // options or their combination.
        listOf(
            extension.skipDfaMin, extension.jlex, extension.dump, extension.legacyDot, extension.quiet,
            extension.warnUnused, extension.warnNeverMatch, extension.warnEmptyMatch, extension.warnCupsymAfterCup,
            extension.warnUnicodeTooLong, extension.warnAll,
        ).forEach { it.set(true) }

        runActions(project.tasks.getByName("jflex"))

        assertTrue("// my skeleton" in File(dir, "gen").walk().single { it.name == "Lexer.java" }.readText())
    }

    @Test
    fun `a task the user registers takes the extension's conventions`(@TempDir dir: File) {
        val project = projectWithGrammar(dir)
        project.extensions.getByType(JFlexExtension::class.java).quiet.set(true)
        // Only the input files are set here. The output directory and the quiet flag come from
        // conventions.
        val task = project.tasks.register("jflexOther", JFlexTask::class.java) {
            it.inputFiles.from("src/main/jflex/a/Lexer.flex")
        }.get()

        runActions(task)

        assertTrue(task.quiet.get())
        // The default output path follows the task's name.
        assertTrue(File(dir, "build/generated/sources/jflexOther/java").walk().any { it.name == "Lexer.java" })
    }

    @Test
    fun `jflexVersion and declared dependencies choose the JFlex on the classpath`(@TempDir dir: File) {
        val versioned = jflexProject(File(dir, "versioned"))
        versioned.extensions.getByType(JFlexExtension::class.java).jflexVersion.set("1.9.0")
        val declared = jflexProject(File(dir, "declared"))
        declared.dependencies.add("jflex", "de.jflex:jflex:1.8.2")

        assertTrue("jflex-1.9.0.jar" in jarNames(versioned))
        // The filter leaves out other jars on the classpath. Exactly one JFlex jar remains,
        // showing the declared dependency replaces the default rather than adding to it.
        assertEquals(listOf("jflex-1.8.2.jar"), jarNames(declared).filter { it.startsWith("jflex-") })
    }

    @Test
    fun `bad encodings and bad grammars fail the task`(@TempDir dir: File) {
        // The unclosed character class makes this grammar invalid.
        val project = projectWithGrammar(dir, "%%\n%%\n[a-z { }\n")
        val task = project.tasks.getByName("jflex") as JFlexTask

        task.encoding.set("no-such-charset")
        assertEquals("Unsupported encoding: \"no-such-charset\"", assertThrows(GradleException::class.java) { runActions(task) }.message)
        task.encoding.set("bad name!")
        assertEquals("Illegal encoding: \"bad name!\"", assertThrows(GradleException::class.java) { runActions(task) }.message)
        task.encoding.set("UTF-8")
        // Once the encoding is valid, the grammar error alone has to make the task fail.
        assertThrows(GradleException::class.java) { runActions(task) }
    }

}
