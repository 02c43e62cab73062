/*
 * Runs the difftree Ant task end to end and checks what it leaves in the project. Before each
 * test, writeTrees writes three small trees into a temporary folder. Each test then passes a
 * target body to run, which writes build.xml, parses it with Ant's ProjectHelper and executes
 * target t. The test then reads properties, and the fileset and dirset references, that the task
 * set. fail and output wrap run to capture a BuildException message or standard output, and list
 * turns a reference into sorted paths with '/' separators, so assertions hold on any platform and
 * scan order.
 */
package net.valrifen.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.AbstractFileSet;
import org.apache.tools.ant.types.DirSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs <difftree> from build files through Ant's own parser, on trees written into a
 * temporary folder, and reads back what the task left in the project.
 */
public class DiffTreeTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so trees and
     * build.xml never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The "old" tree, as "path=content" entries.
     */
    private static final String[] OLD = {
        "same.txt=s", "a/b/y.txt=two", "gone/g.txt=g", "gone/h.txt=h", "skip.log=x" };

    /**
     * Writes the trees "old", "copy" (the same as old) and "new".
     */
    @Before
    public void writeTrees() throws IOException {
        // "copy" holds the same entries as "old", so comparing old with copy is the case where no
        // difference is expected.
        tree("old", OLD);
        tree("copy", OLD);
        // Against old, same.txt is equal, a/b/y.txt and skip.log change content, gone/ disappears
        // and fresh/ appears.
        tree("new", "same.txt=s", "a/b/y.txt=TWO", "fresh/n.txt=n", "fresh/m.txt=m", "skip.log=y");
    }

    //---------------------------------------------------------------------
    // One test a job.
    //---------------------------------------------------------------------

    @Test
    public void comparesOldDirWithNewDir() throws IOException {
        // With no prefix, the task's names start straight with files., dirs. and all.
        Project p = run("<difftree olddir='old' newdir='new'/>");
        assertEquals("false", p.getProperty("all.unchanged"));
        assertEquals(Arrays.asList("fresh/m.txt", "fresh/n.txt"), list(p, "files.added"));
        // skip.log counts as changed because its content goes from x to y and no pattern filters
        // it out.
        assertEquals(Arrays.asList("a/b/y.txt", "skip.log"), list(p, "files.changed"));
        assertEquals(Arrays.asList("gone/g.txt", "gone/h.txt"), list(p, "files.deleted"));
        // Only the top directory fresh is listed, since it is the only directory new in the new
        // tree.
        assertEquals(Arrays.asList("fresh"), list(p, "dirs.added"));
        assertEquals(Arrays.asList("gone"), list(p, "dirs.deleted"));

        assertEquals("true", run("<difftree olddir='old' newdir='copy'/>").getProperty("all.unchanged"));
    }

    @Test
    public void prefixAndListUnchanged() throws IOException {
        // Two tasks in one target: only the x. run asks for unchanged lists, so the y. run shows
        // the default.
        Project p = run("<difftree olddir='old' newdir='new' prefix='x.' listunchanged='true'/>"
                + "<difftree olddir='old' newdir='new' prefix='y.'/>");
        assertEquals("false", p.getProperty("x.all.unchanged"));
        // No unprefixed reference exists, so the prefix applies to every name the task sets.
        assertNull(p.getReference("files.added"));
        assertEquals(Arrays.asList("fresh/m.txt", "fresh/n.txt"), list(p, "x.files.added"));
        assertEquals(Arrays.asList("same.txt"), list(p, "x.files.unchanged"));
        // Only a is unchanged; a/b holds the modified y.txt, as the last test checks on its own.
        assertEquals(Arrays.asList("a"), list(p, "x.dirs.unchanged"));
        assertNull(p.getReference("y.files.unchanged"));
        assertNull(p.getReference("y.dirs.unchanged"));
    }

    @Test
    public void nestedFilesetsWithPatterns() throws IOException {
        Project p = run("<difftree>"
                + "<oldfileset dir='old' includes='**/*.txt' excludes='gone/h.txt'/>"
                + "<newfileset dir='new' includes='**/*.txt' excludes='fresh/m.txt'/></difftree>");
        // m.txt is excluded from the new set and h.txt from the old, and skip.log misses the
        // includes pattern, so each list keeps one entry.
        assertEquals(Arrays.asList("fresh/n.txt"), list(p, "files.added"));
        assertEquals(Arrays.asList("a/b/y.txt"), list(p, "files.changed"));
        assertEquals(Arrays.asList("gone/g.txt"), list(p, "files.deleted"));
    }

    @Test
    public void assertions() throws IOException {
        assertEquals("true", run("<difftree olddir='old' newdir='copy' assert='identical'/>")
                .getProperty("all.unchanged"));
        // fail returns the exception message, so the exact wording is part of what is checked.
        assertEquals("not identical", fail("<difftree olddir='old' newdir='new' assert='identical'/>"));
        assertEquals("false", run("<difftree olddir='old' newdir='new' assert='differs'/>")
                .getProperty("all.unchanged"));
        assertEquals("do not differ", fail("<difftree olddir='old' newdir='copy' assert='differs'/>"));
        // An unknown value is named in the message.
        assertEquals("unrecognized assertion: same",
                fail("<difftree olddir='old' newdir='copy' assert='same'/>"));
    }

    @Test
    public void dump() throws IOException {
        String out = output("<difftree olddir='old' newdir='new' dump='true'/>");
        // The header carries a sign and the absolute new directory, which resolves under the
        // folder because run sets the base dir there.
        assertTrue(out, out.contains("+ files.added (dir=" + new File(tmp.getRoot(), "new") + "):"));
        // Entries are numbered from 1; output has already turned platform line breaks into \n.
        assertTrue(out, out.contains("1) fresh/m.txt\n2) fresh/n.txt\n"));
        // Directory entries end with the platform separator, unlike file entries, which use '/'.
        assertTrue(out, out.contains("1) fresh" + File.separator + "\n"));
        assertTrue(out, out.contains("- files.deleted"));
        assertFalse(out, out.contains("IDENTICAL"));

        // IDENTICAL appears only when the two trees match.
        assertTrue(output("<difftree olddir='old' newdir='copy' dump='true'/>").contains("\nIDENTICAL\n"));
    }

    @Test
    public void inputChecks() throws IOException {
        assertEquals("must specify either olddir attribute or oldfileset element",
                fail("<difftree newdir='new'/>"));
        assertEquals("cannot specify both olddir attribute and oldfileset element",
                fail("<difftree olddir='old' newdir='new'><oldfileset dir='old'/></difftree>"));
        assertEquals("must specify newDir attribute or newfileset element",
                fail("<difftree olddir='old'/>"));
        assertEquals("cannot specify newdir attribute and newfileset element",
                fail("<difftree olddir='old' newdir='new'><newfileset dir='new'/></difftree>"));
        // The relative olddir resolves against the project base dir, so the message holds the full
        // path under the folder.
        assertEquals(new File(tmp.getRoot(), "none") + " does not exist",
                fail("<difftree olddir='none' newdir='new'/>"));
        // skip.log exists but is a file, so it is rejected as newdir.
        assertEquals(new File(tmp.getRoot(), "new/skip.log") + " is not a directory",
                fail("<difftree olddir='old' newdir='new/skip.log'/>"));
        // Only the exception class name is matched, so the rest of the message is free.
        assertTrue(fail("<difftree olddir='old' newdir='new' differentiatemovedfiles='true'/>")
                .contains("OperationNotSupportedException"));
    }

    //---------------------------------------------------------------------
    // Faults mended since the first commit.
    //---------------------------------------------------------------------

    @Test
    public void nestedFilesetsByRefid() throws IOException {
        // The first task sets unprefixed names and the second sets r. names, so the same target
        // can compare the two results.
        Project p = run("<fileset id='o' dir='old'/><fileset id='n' dir='new'/>"
                + "<difftree olddir='old' newdir='new'/>"
                + "<difftree prefix='r.'><oldfileset refid='o'/><newfileset refid='n'/></difftree>");
        assertEquals(list(p, "files.added"), list(p, "r.files.added"));
        assertEquals(list(p, "files.deleted"), list(p, "r.files.deleted"));
        assertEquals(list(p, "dirs.added"), list(p, "r.dirs.added"));
        assertEquals(list(p, "dirs.deleted"), list(p, "r.dirs.deleted"));
    }

    @Test
    public void nestedFilesetsById() throws IOException {
        // Uses id instead of refid on the nested elements; the expected lists match those from the
        // attribute form.
        Project p = run("<fileset id='o' dir='old'/><fileset id='n' dir='new'/>"
                + "<difftree><oldfileset id='o'/><newfileset id='n'/></difftree>");
        assertEquals(Arrays.asList("fresh/m.txt", "fresh/n.txt"), list(p, "files.added"));
        assertEquals(Arrays.asList("gone/g.txt", "gone/h.txt"), list(p, "files.deleted"));
    }

    @Test
    public void modifiedFileMarksItsDirectoryChanged() throws IOException {
        // p and q are written next to the trees from writeTrees and differ only in y.txt.
        tree("p", "a/b/y.txt=two");
        tree("q", "a/b/y.txt=TWO");
        Project p = run("<difftree olddir='p' newdir='q' listunchanged='true'/>");
        // Only the directory holding the changed file is listed as changed; its parent a stays
        // unchanged.
        assertEquals(Arrays.asList("a/b"), list(p, "dirs.changed"));
        assertEquals(Arrays.asList("a"), list(p, "dirs.unchanged"));
    }

    //---------------------------------------------------------------------
    // Helpers.
    //---------------------------------------------------------------------

    /**
     * Writes each "path=content" entry as a file under the folder's directory dir.
     */
    private void tree(String dir, String... entries) throws IOException {
        for (String entry : entries) {
            // Each entry needs content after '='; with "x=" the array has one element and pair[1]
            // throws, and text after a second '=' is dropped.
            String[] pair = entry.split("=");
            File file = new File(tmp.getRoot(), dir + "/" + pair[0]);
            // Creates nested parents such as a/b before writing.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pair[1].getBytes("UTF-8"));
        }
    }

    /**
     * Runs the given body as the target of a build file in the folder and returns its project.
     */
    private Project run(String body) throws IOException {
        File build = new File(tmp.getRoot(), "build.xml");
        // Each call overwrites build.xml, so a test can call run several times; the taskdef makes
        // the task known under the name difftree.
        Files.write(build.toPath(), ("<project default='t'>"
                + "<taskdef name='difftree' classname='net.valrifen.ant.DiffTree'/>"
                + "<target name='t'>" + body + "</target></project>").getBytes("UTF-8"));
        Project project = new Project();
        // init loads Ant's built-in types, which the fileset elements in the bodies need.
        project.init();
        // Relative dir attributes in the bodies resolve into the temporary folder.
        project.setBaseDir(tmp.getRoot());
        ProjectHelper.configureProject(project, build);
        project.executeTarget("t");
        return project;
    }

    /**
     * Runs the given body and returns the message of the BuildException that it throws.
     */
    private String fail(String body) throws IOException {
        try {
            run(body);
        }
        catch (BuildException e) {
            return e.getMessage();
        }
        // Reached only when no BuildException was thrown.
        throw new AssertionError("the build did not fail: " + body);
    }

    /**
     * Runs the given body and returns what it wrote to STDOUT.
     */
    private String output(String body) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes every println reach buf before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            run(body);
        }
        finally {
            // Restores standard output even when run throws, so later tests print normally.
            System.setOut(out);
        }
        return buf.toString().replace(System.lineSeparator(), "\n");
    }

    /**
     * The sorted relative paths, with '/' separators, that a fileset or dirset reference selects.
     */
    private static List<String> list(Project project, String id) {
        // A missing id gives null here and the next line throws; a reference of another type fails
        // the cast.
        AbstractFileSet set = project.getReference(id);
        DirectoryScanner ds = set.getDirectoryScanner(project);
        List<String> paths = new ArrayList<String>();
        // A DirSet yields directories, any other set yields files.
        for (String path : set instanceof DirSet ? ds.getIncludedDirectories() : ds.getIncludedFiles()) {
            paths.add(path.replace(File.separatorChar, '/'));
        }
        // Sorting removes any dependence on the scanner's order.
        Collections.sort(paths);
        return paths;
    }
}
