package net.valrifen.ant;

import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.naming.OperationNotSupportedException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.PathConvert;
import org.apache.tools.ant.types.AbstractFileSet;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileList;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Causes a build file property to be set indicating whether or not
 * two directory trees are identical (i.e. they contain the same files
 * and directories and all corresponding files have the same contents)
 * - or, alternatively - indicating which files and directories have
 * been added; deleted; or modified.
 */
public final class DiffTree extends Task {
    /**
     * The project this task belongs to.
     */
    private Project p = getProject();

    /**
     * The algorithm used to calculate file checksums.
     */
    private final String CHECKSUM_ALGORITHM = "MD5"; 

    /* --------------- control settings --------------- */

    /**
     * The root directory of the file tree that is considered "old".  Overridden by a nested
     * <oldfileset> element.
     */
    private File oldDir = null;

    /**
     * The root directory of the file tree that is considered "new".  Overridden by a nested
     * <newfileset> element.
     */
    private File newDir = null;

    /**
     * The string to prepend to properties and references that are exported by this task.
     */
    private String prefix = "";

    /**
     * If true: files that are identified as having been added to newDir and deleted from
     * oldDir will be classified as being "moved".  Paths are not considered, just checksums.
     */
    private boolean differentiateMovedFiles = false;

    /**
     * If true: the difference list and results will include a list of unchanged files.
     */
    private boolean listUnchanged = false;

    /**
     * If assertion == "identical" then the task will throw a BuildException unless
     * - all files and directories are identical; or 
     * - no files or directories have been changed, added, or removed.
     * 
     * If assertion == "differs" then the task will throw a BuildException if 
     * - all files and directories are identical; or 
     * - no files or directories have been changed, added, or removed.
     * 
     * The value of this attribute must be null, "identical", or "differs". 
     */
    private String assertion = null;
    
    /**
     * If true, the following will be written to STDOUT:
     * - a list of the added, changed, deleted, moved, and unchanged file system entities
     * - a note if the two trees are identical.
     */
    private boolean dumpFlag = false;
    
    /* --------------- state variables --------------- */
    
    /**
     * The <fileset> element that defines the "old" file tree.
     */
    private FileSet oldFileset = null;

    /**
     * The <fileset> element that defines the "new" file tree.
     */
    private FileSet newFileset = null;

    /**
     * The differences discovered between the contents of oldDir and newDir.  
     * fileDeltas captures only file differences, dirDeltas only directory differences.
     */
    private DiffResults fileDeltas = null;
    private DiffResults dirDeltas = null;

    // ==========================================================================
    // Mutators and other methods required or used by Ant
    // ==========================================================================

    /**
     * Sets the root of the directory tree that is to be considered old/original.  Alternatively
     * the user may supply a nested <code>oldfileset</code> element that defines the old tree.
     * 
     * @param oldDir The root of the directory tree to be considered "old"
     */
    public void setOldDir(File oldDir) {
        this.oldDir = oldDir;
    }

    /**
     * Sets the root of the directory tree that is to be considered new/current.  Alternatively
     * the user may supply a nested <code>newfileset</code> element that defines the new tree.
     * 
     * @param newDir The root of the directory tree to be considered "new"
     */    
    public void setNewDir(File newDir) {
        this.newDir = newDir;
    }

    /**
     * Sets the prefix that is prepended to all properties and references that are set/exported
     * by this task.
     * 
     * @param prefix The string to prepended to all exported properties and references.
     */    
    public void setPrefix(String prefix) {
        // A null prefix is ignored and the current prefix, "" by default, is kept.
        if (prefix != null) this.prefix = prefix; 
    }
    
    /**
     * Would cause files that are identified as having been added to newDir and deleted 
     * from oldDir to be classified as being "moved", based on file checksums only.
     * Setting this to true is not supported.  The default value is false.
     * 
     * @param differentiateMovedFiles indicates whether or not moved files are to be differentiated
     * @exception OperationNotSupportedException if differentiateMovedFiles is true
     */    
    public void setDifferentiateMovedFiles(boolean differentiateMovedFiles) throws OperationNotSupportedException {
        // A true value is rejected before the field is assigned, so the field keeps its false
        // default.
        if (differentiateMovedFiles) {
            throw new OperationNotSupportedException("differentiateMovedFiles");
        }
        this.differentiateMovedFiles = differentiateMovedFiles;
    }

    /**
     * If true<br>
     * - the difference list and results will include a list of unchanged files<br>
     * - references are exported to facilitate iterating over these files.<p>
     * 
     * If false<br>
     * - only changed, added, deleted, and moved files are listed<br>
     * - references for unchanged files are not exported.<p>
     * 
     * @param listUnchanged indicates whether or not unchanged files are to be included explicitly
     */    
    public void setListUnchanged(boolean listUnchanged) {
        this.listUnchanged = listUnchanged;
    }

    /**
     * If assert == “identical” then the task will throw a BuildException unless<br>
     * - all files and directories are identical<br>
     *  OR<br>
     * - no files or directories have been changed, added, or removed.<p>
     *    
     * If assert == “differs” then the task will throw a BuildException if<br>
     * - all files and directories are identical<br>
     *  OR<br>
     * - no files or directories have been changed, added, or removed.<p>
     * 
     * The value of this attribute must be null, “identical”, or “differs”. <p>
     *    
     * @param assertion string value "identical" or "differs"
     */
    public void setAssert(String assertion) {
        this.assertion = assertion;
    }
    
    /**
     * If true, the following will be written to STDOUT:<br>
     * - a list of the added, changed, deleted, moved, and unchanged file system entities<br>
     * - a note if the two trees are identical.<p>
     * 
     * @param dumpFlag boolean value indicating whether or not to print information to STDOUT.
     */
    public void setDump(boolean dumpFlag) {
        this.dumpFlag = dumpFlag;
    }
    
    /**
     * Sets the <fileset> element that defines the "old" directory tree.  Alternatively
     * the old tree may be specified with the "oldDir" attribute.  If neither is specified,
     * an error results.
     * 
     * @param oldFileset The <fileset> instance that is to be used to get the "old" file tree.
     */
    public void addOldFileSet(OldFileSet oldFileset) {
        // Ant calls this for each nested <oldfileset>; a second element replaces the first.
        this.oldFileset = oldFileset;
    }

    /**
     * Sets the <fileset> element that defines the "new" directory tree.  Alternatively
     * the new tree may be specified with the "newDir" attribute.  If neither is specified,
     * an error results.
     * 
     * @param newFileset The <fileset> instance that is to be used to get the "new" file tree.
     */
    public void addNewFileSet(NewFileSet newFileset) {
        // Ant calls this for each nested <newfileset>; a second element replaces the first.
        this.newFileset = newFileset;
    }
    
    /**
     * Performs the task.
     */
    public void execute() throws BuildException {

        //---------------------------------------------------------------------
        // Get the FileSets.
        //---------------------------------------------------------------------
        
        //---- Get the parameters. processInputs needs p to resolve a fileset given by refid.
        p = getProject();
        processInputs();

        //---- Get lists of all directories and files known to oldFileset.
        // processInputs has run, so both filesets are non-null here: either supplied as nested
        // elements or built from the olddir/newdir attributes.
        DirectoryScanner oldDs = oldFileset.getDirectoryScanner(p);
        oldDs.scan();
        String[] oldFiles = oldDs.getIncludedFiles();
        String[] oldDirs = oldDs.getIncludedDirectories();

        // TODO: this is a kludge to get deleted dirs sorted so that
        //       subdirs are deleted before their parents.  
        dirDeltas = new DiffResults(true);
        // The replacement map starts empty and keeps the original's settings, but sorts keys in
        // reverse, so "a/b" precedes "a". It has to exist before diffElements fills it. dirDeltas
        // must also be built after processInputs, because DiffResults reads oldDir and newDir as
        // the base directories of its maps.
        dirDeltas.deleted = new ElementMap(this, dirDeltas.deleted, 
                Collections.reverseOrder());
        
        //---- Get lists of all directories and files known to newFileset.
        DirectoryScanner newDs = newFileset.getDirectoryScanner(p);
        newDs.scan();
        String[] newFiles = newDs.getIncludedFiles();
        String[] newDirs = newDs.getIncludedDirectories();

        //---------------------------------------------------------------------
        // Determine which dirs & files have been
        //    - added,
        //    - deleted, or
        //    - in common (but not necessarily unchanged...)
        // Notice that the dirDeltas.deleted map keys are sorted in reverse
        // order such that subdirs precede their parents.
        //---------------------------------------------------------------------
        fileDeltas  = new DiffResults(false);

        //----------------------- process dirs -----------------------
        diffElements(dirDeltas, oldDirs, newDirs);
        
        //----------------------- process files -----------------------
        diffElements(fileDeltas, oldFiles, newFiles);
        
        //---------------------------------------------------------------------
        // So-far we know - for each file that appears in both oldFileset 
        // and newFileset - that both files have the same _path_ but 
        // nothing about their contents.
        //---------------------------------------------------------------------
        fileDeltas.diffFileContents();

        //---------------------------------------------------------------------
        // At this point we know exactly which files have been
        // - added
        // - deleted
        // - changed
        // - left unchanged.
        //---------------------------------------------------------------------
        if (differentiateMovedFiles) {
            fileDeltas.differentiateMovedFiles();
        }

        //---------------------------------------------------------------------
        // Directories are considered changed if they contain at least
        // one file or subdir that has been added, deleted or modified.
        //---------------------------------------------------------------------
        dirDeltas.changed.removeAllKeys(dirDeltas.added);
        // diffElements and diffFileContents recorded the parents of added, deleted and modified
        // entries in changed. Those leave unchanged here.
        dirDeltas.unchanged.removeAllKeys(dirDeltas.changed);

        //---------------------------------------------------------------------
        // Build "equivalence class" FileSet/DirSet references and properties.
        //---------------------------------------------------------------------
        processResults(dirDeltas, fileDeltas);
    }

    // ==========================================================================
    // Private methods
    // ==========================================================================

    /**
     * Answers an error if the inputs aren't adequate, or assigns this
     * task's oldFileset and newFileset values based on those supplied as inputs.  
     */
    private void processInputs() throws BuildException {
    
        //---- Validate old dir/fileset.
        if (oldDir == null && oldFileset == null) 
            throw new BuildException("must specify either olddir attribute or oldfileset element");
        // Exactly one source is allowed for each tree.
        if (oldDir != null && oldFileset != null)
            throw new BuildException("cannot specify both olddir attribute and oldfileset element");
        
        //---- Validate new dir/fileset.
        if (newDir == null && newFileset == null) 
            throw new BuildException("must specify newDir attribute or newfileset element");
        if (newDir != null && newFileset != null)
            throw new BuildException("cannot specify newdir attribute and newfileset element");

        //---- Get the old and new filesets.
        if (oldDir == null) {
            // The fileset's base directory becomes oldDir, which later serves as the base dir of
            // the deleted, moved and unchanged sets.
            oldDir = oldFileset.getDir(p);
        }
        else {
            validateDir(oldDir);
            // A FileSet with no includes covers the whole tree under oldDir, subject to Ant's
            // default excludes.
            oldFileset = new FileSet();
            oldFileset.setDir(oldDir);
        }
        if (newDir == null) {
            newDir = newFileset.getDir(p);
        }
        else {
            validateDir(newDir);
            // As for the old tree: with no includes, the whole of newDir is covered.
            newFileset = new FileSet();
            newFileset.setDir(newDir);
        }
    }
    
    /**
     * Sets a group of properties and references that describe the files that
     * have been - or have not been - added, changed, deleted, moved or unchanged.
     * @param dirDelta The directory analysis result.
     * @param fileDelta The file analysis result.
     * @exception BuildException If the "identical" or "differs" assertions are violated.
     */
    protected void processResults(DiffResults dirDelta, DiffResults fileDelta) throws BuildException {

        //-------------------------------------------------------------
        // Determine whether or not the filesets have the same contents.
        //-------------------------------------------------------------
        boolean isIdentical = 
            dirDelta.added.isEmpty() && fileDelta.added.isEmpty() && 
            dirDelta.changed.isEmpty() && fileDelta.changed.isEmpty() && 
            dirDelta.deleted.isEmpty() && fileDelta.deleted.isEmpty() && 
            fileDelta.moved.isEmpty();

        //-------------------------------------------------------------
        // Create filesets or dirsets, depending on whether the
        // associated map keys represent files or dirs, respectively.
        //-------------------------------------------------------------
        DirSet  dAdd  = (DirSet)  dirDelta.added.createFileset();
        // Each cast matches the map's isDir flag: dirDeltas maps yield DirSets, fileDeltas maps
        // FileSets. Each call also registers a project reference, e.g. prefix "d." gives
        // "d.files.added".
        FileSet fAdd  = (FileSet) fileDelta.added.createFileset();
        DirSet  dChg  = (DirSet)  dirDelta.changed.createFileset();
        FileSet fChg  = (FileSet) fileDelta.changed.createFileset();
        DirSet  dDel  = (DirSet)  dirDelta.deleted.createFileset();
        FileSet fDel  = (FileSet) fileDelta.deleted.createFileset();
        // The moved reference is registered only when moved files are differentiated.
        FileSet fMov = differentiateMovedFiles ? (FileSet) fileDelta.moved.createFileset() : null;

        //---- Create the filesets for unchanged files and dirs, if appropriate.
        DirSet  dUnch = null;
        FileSet fUnch = null;
        // Unchanged references are registered only on request. all.unchanged is computed either
        // way.
        if (listUnchanged) {
            dUnch = (DirSet)  dirDelta.unchanged.createFileset();
            fUnch = (FileSet) fileDelta.unchanged.createFileset();
        }
        
        //-------------------------------------------------------------
        // Export whether or not the two trees are identical.
        //-------------------------------------------------------------
        p.setProperty(prefix + "all.unchanged", String.valueOf(isIdentical));

        //--------------------------
        // Report identical trees.
        //--------------------------
        if (dumpFlag && isIdentical) {
            System.out.println(); System.out.println("IDENTICAL");
        }

        //-------------------------------------------------------------
        // Honor the assertions.
        //-------------------------------------------------------------
        if (assertion != null) {
            // Matching is case-insensitive. By the time any of these throws, the all.unchanged
            // property and all references have already been set.
            if (assertion.equalsIgnoreCase("identical")) {
                if (!isIdentical) throw new BuildException("not identical");
            }
            else if (assertion.equalsIgnoreCase("differs")) {
                if (isIdentical) throw new BuildException("do not differ");
            }
            else {
                // Any other non-null value fails the build, whatever the comparison result.
                throw new BuildException("unrecognized assertion: " + assertion);
            }
        }
    }

    /**
     * Dumps the given path, which must be a DirSet, FileSet, or 
     * FileList, to STDOUT. 
     * @param indicator Character that identifies whether path is added, deleted, etc.
     * @param thePath The path to be dumped. 
     * @param filesetId The ID of the path.
     */
    protected void dumpPath(String indicator, DataType thePath, String filesetId) {

        String sfx = "";
        Path path = new Path(getProject()).createPath();
        File dir;
        if (thePath instanceof DirSet) {
            path.addDirset((DirSet) thePath);
            dir = ((DirSet) thePath).getDir(p);
            // Directory entries are printed with a trailing separator to tell them apart from
            // files.
            sfx = File.separator;
        }
        else if (thePath instanceof FileSet) {
            path.addFileset((FileSet) thePath);
            dir = ((FileSet) thePath).getDir(p);
        }
        else if (thePath instanceof FileList) {
            path.addFilelist((FileList) thePath);
            dir = ((FileList) thePath).getDir(p);
        }
        else {
            throw new BuildException("dumpPath argument must refer " +
                    "to a dirset, a filelist, or a fileset.");
        }

        //---- Dump the filenames relative to the base dir.
        String[] elems = path.list();
        System.out.println();
        System.out.println(indicator + " " + filesetId + " (dir=" + dir.toString() + "):");
        System.out.println();
        // Strips the base dir and its separator. With dir "/tmp/new" (8 chars), dirLen is 9 and
        // "/tmp/new/a/b.txt" prints as "a/b.txt".
        int dirLen = dir.toString().length() + 1;
        for (int i = 0;  i < elems.length;  ++i) {
            System.out.println((i + 1) + ") " + elems[i].substring(dirLen) + sfx);
        }
    }

    /**
     * Elements of newElems that are missing from oldElems are added to deltas.added;
     * elements of oldElems that are missing from newElems are added to deltas.deleted;
     * common elements are added to deltas.unchanged.  The parent directories of added
     * and deleted elements are noted as changed.
     * @param deltas A DiffResults element for either files or directories.
     * @param oldElems An array of Strings that identify a set of file system elements.
     * @param newElems An array of Strings that identify another set of file system elements.
     */
    private void diffElements(DiffResults deltas, String[] oldElems, String[] newElems) {

        //---- Sort both arrays so that they can be binary searched.
        Arrays.sort(newElems);
        // binarySearch needs both arrays sorted in the same natural order. The caller's arrays are
        // reordered in place.
        Arrays.sort(oldElems);

        //---- For each element in newElems: make note if element is absent from oldElems.
        for (int i = 0;  i < newElems.length;  ++i) {
            // A negative result means absent. Values stay null until computeChecksums fills them.
            // The parent always goes into dirDeltas.changed, even when files are compared, so
            // dirDeltas must already exist.
            int n = Arrays.binarySearch(oldElems, newElems[i]);
            if (n < 0) {
                //---- Element is new.
                deltas.added.put(newElems[i], null);
                
                //---- Its parent directory has changed as well.
                dirDeltas.changed.put(parentElementOf(newElems[i]), null);
            }
            else {
                //---- Note the element as being unchanged - for the time being.
                deltas.unchanged.put(newElems[i], null);
            }
        }
        
        //---- For each element in oldElems: make note if element is absent from newElems.
        for (int i = 0;  i < oldElems.length;  ++i) {
            // This pass only records deletions; common elements were recorded by the first pass.
            int n = Arrays.binarySearch(newElems, oldElems[i]);
            if (n < 0) {
                //---- Element has been deleted.
                deltas.deleted.put(oldElems[i], null);
    
                //---- Its parent directory has changed as well.
                dirDeltas.changed.put(parentElementOf(oldElems[i]), null);
            }
        }
    }
    
    /**
     * Converts a referenced path into a delimited property value and reads it back as a list.
     */
    static class PathConverto extends PathConvert {
        String propertyName = null;
        String DELIM = ",";
        private final DiffTree diffTree;
        
        public PathConverto(final DiffTree diffTree, String propertyName, String filesetId) {
            this.diffTree = diffTree;
            System.out.println("PathConverto(): " + filesetId + " -> " + propertyName);

            this.propertyName = propertyName;
            // The reference is looked up by name in the task's project, so createFileset must have
            // registered filesetId before execute() runs.
            super.setRefid(new Reference(diffTree.p, filesetId));
            super.setProperty(propertyName);
            super.setPathSep(DELIM);
        }

        public void execute() throws BuildException {
            System.out.println("execute()");
            super.execute();
        }
        
        //----------------------- List interface ------------------------
        
        public List getList() {
            System.out.println("getList()");
            
            List list = new ArrayList();
            
            // execute() must have run first so that this property holds the converted path.
            String pathStr = diffTree.p.getProperty(propertyName);
            StringTokenizer st = new StringTokenizer(pathStr, DELIM);
            while (st.hasMoreTokens()) {
                list.add(st.nextToken());
            }
            
            return list;
        }

    }
    
    /**
     * Returns the parent of a given file system element, or "" if it has none. 
     */
    private String parentElementOf(String elem) {
        //---- Elements are easy to deal with as file system entities.
        File f = new File(elem);            
        // getParent() returns null for a single-name element, e.g. "a.txt". It then maps to "",
        // the key of the base directory, while "a/b.txt" maps to "a".
        String parent = f.getParent();
        if (parent == null) {
            parent = "";
        }
        return parent;
    }

    /**
     * The computed differences between two file systems, including 
     * added, changed, deleted, moved, and unchanged files.
     */
    private class DiffResults {
        /**
         * The elements that are in newfileset but not in oldfileset.  The keys
         * are relative paths (that is, relative to the corresponding fileset's
         * root directory).
         */
        public ElementMap added = null; // keys == paths, values == checksums

        /**
         * The elements that are in both oldfileset and newfileset but the files of
         * which have different contents.  For directories, a directory is considered
         * changed if it contains at least one element that has been added, deleted
         * or modified.  The keys are relative paths; for files, the value for a path
         * key is the hex encoded value of the new file's checksum.
         */
        public ElementMap changed = null; // keys == paths, values == checksums

        /**
         * The elements that are in oldfileset but not in newfileset.  The keys are
         * relative paths.
         */
        public ElementMap deleted = null; // keys == paths, values == checksums

        /**
         * The files that were added to newfileset and deleted from oldfileset, but
         * maintain the same contents.  The keys are relative paths and the value for
         * a key is the new path of the corresponding file.
         */
        public ElementMap moved = null;   // keys == old paths, values == new paths

        /**
         * The elements that appear in both oldfileset and newfileset and also have
         * identical contents.  The keys are relative paths.
         */
        public ElementMap unchanged = null; // keys == paths, values == checksums

        /**
         * Constructor.
         * @param isDir true -> dirs, false -> files
         */
        public DiffResults(boolean isDir) {
            // added and changed are rooted in the new tree, where their paths exist. deleted,
            // moved and unchanged are rooted in the old tree. oldDir and newDir are read at
            // construction.
            added     = new ElementMap(DiffTree.this, isDir, "+", newDir, "added");
            changed   = new ElementMap(DiffTree.this, isDir, "*", newDir, "changed");
            deleted   = new ElementMap(DiffTree.this, isDir, "-", oldDir, "deleted");
            moved     = new ElementMap(DiffTree.this, isDir, "~", oldDir, "moved");
            unchanged = new ElementMap(DiffTree.this, isDir, "=", oldDir, "unchanged");
        }

        /**
         * For each file that is known to exist in both oldDir and newDir: 
         * test whether the two files have the same contents.
         */
        public void diffFileContents() {
            //---- Compute the old checksums.
            unchanged.computeChecksums(oldDir);

            //---- Compute the new checksums for unchanged elements.
            Iterator itr = unchanged.keySet().iterator();
            while (itr.hasNext()) {
                String elem = (String) itr.next();
                // This is the old file's checksum, filled in by computeChecksums above.
                String oldChecksum = (String) unchanged.get(elem);
                File newElem = new File(newDir, elem);
                // Throws BuildException if the new file cannot be read.
                String newChecksum = generateChecksum(newElem, CHECKSUM_ALGORITHM);
        
                //---- Fix up the various maps if necessary.
                if (!newChecksum.equals(oldChecksum)) {
                    // changed keeps the new file's checksum. unchanged keeps the old one.
                    changed.put(elem, newChecksum);
                    dirDeltas.changed.put(parentElementOf(elem), null);
                }
            }
            // Removal happens after the loop, because removing from unchanged while iterating its
            // keys would break the iteration.
            unchanged.removeAllKeys(changed);
        }

        /**
         * Reclassifies each deleted file whose checksum matches exactly one added
         * file as having been moved to that file.
         */
        public void differentiateMovedFiles() {

            //---- Compute the old checksums.
            deleted.computeChecksums(oldDir);

            //---- Compute the new checksums.
            added.computeChecksums(newDir);
            
            //---- Do moved-check for each potential "old" element.
            Iterator itr = deleted.keySet().iterator();
            while (itr.hasNext()) {
                String  oldElem  = (String) itr.next();
                String  checksum = (String) deleted.get(oldElem);
                // Null when no added file, or more than one, has this checksum. Matched files
                // leave added at once, so each can be claimed only once. If two deleted files
                // share one added file's checksum, the first claims it and the second stays
                // deleted.
                String  newElem  = added.matchChecksum(checksum);
                if (newElem != null) {
                    moved.put(oldElem, newElem);
                    added.remove(newElem);
                }
            }
            // Done after the loop for the same reason as in diffFileContents.
            deleted.removeAllKeys(moved);
        }

    }

    /**
     * An element map used within a DiffResults instance.
     */
    public static class ElementMap extends TreeMap {
        private static final long serialVersionUID = 1L;
        
        /**
         * The task that owns this map.
         */
        private final DiffTree diffTree;
        
        /**
         * If true, this object contains directory names as keys.
         */
        public boolean isDir;

        /**
         * A string that is used to identify the nature of the elements in this object,
         * e.g. "+" for added elements and "-" for deleted elements.
         */
        public String indicator;

        /**
         * The ID of the fileset that is derived from this object's keys.
         */
        public String filesetId;

        /**
         * The base directory of the fileset created by createFileset().
         */
        private File refDir = null;
        
        /**
         * Element separator used by stringFor().
         */
        private String delimiter = ",";

        /**
         * Constructor.
         */
        public ElementMap(final DiffTree diffTree, boolean isDir, String indicator, File refDir, String adjective) {
            this.diffTree = diffTree;
            this.isDir = isDir;
            this.indicator = indicator;
            this.refDir = refDir;
            
            if (isDir) {
                // The id depends on the prefix at construction time. Prefix "d." gives
                // "d.dirs.added" here and "d.files.added" below.
                filesetId = diffTree.prefix + "dirs." + adjective;
            }
            else {
                filesetId = diffTree.prefix + "files." + adjective;
            }
        }
        
        /**
         * Constructor specifically used for ugly but necessary kludge re deleted directories.
         * Called with a comparator for descending order so that subdirs can be deleted 
         * before their parents.
         */
        public ElementMap(final DiffTree diffTree, final ElementMap em, Comparator c) {
            // The new map starts empty; only em's settings are carried over, not its entries.
            super(c);
            this.diffTree = diffTree;

            isDir = em.isDir;
            indicator = em.indicator;
            refDir = em.refDir;
            filesetId = em.filesetId;
        }

        /**
         * For each element: if it is not linked to a checksum then compute and 
         * map the computed value to it.
         */
        public void computeChecksums(File dir) {
            // Only null values are computed, so existing checksums are never recomputed. Replacing
            // the value of an existing key is not a structural change, so iteration continues
            // safely.
            Iterator itr = keySet().iterator();
            while (itr.hasNext()) {
                String elem = (String) itr.next();
                String checksum = (String) get(elem);
                if (checksum == null) {
                    checksum = diffTree.generateChecksum(new File(dir, elem), diffTree.CHECKSUM_ALGORITHM);
                    put(elem, checksum);
                }
            }
        }

        /**
         * Identifies the element whose checksum matches a given checksum value.  IMPORTANT NOTE:
         * If two files have the same checksum value, the match is useless because we can't determine 
         * whether the match is a valid recognition of a file move, or an erroneous match between 
         * two different files that happen to have the same checksum value.
         * 
         * @param  checksum the value to be compared.
         * @return the associated element, or null if no match was found or two matches were 
         *         found (becomes ambiguous).
         */
        public String matchChecksum(String checksum) {
            // checksum must be non-null. Entries whose value is still null never match.
            String matchedElem = null;
            Iterator itr = keySet().iterator();
            while (itr.hasNext()) {
                String elem = (String) itr.next();
                String thisChecksum = (String) get(elem);
                if (checksum.equals(thisChecksum)) {
                    if (matchedElem == null) { 
                        matchedElem = elem;
                    }
                    else {
                        // A second match makes the result ambiguous, so scanning stops.
                        return null;
                    }
                }
            }
            return matchedElem;
        }
        
        /**
         * Removes from this object all keys (and their associated values) that are keys
         * of the given map.
         *  
         * @param map The Map whose keys will be used to remove items from this object.  
         */
        public void removeAllKeys(Map map) {
            // Keys absent from this map are ignored. map must be a different instance, since this
            // loop iterates its keys while removing from this one.
            Iterator itr = map.keySet().iterator();
            while (itr.hasNext()) {
                String k = (String) itr.next();
                remove(k);
            }
        }

        //---------------------------------------------------------
        // Misc methods.
        //---------------------------------------------------------

        /**
         * Creates a fileset or dirset instance whose <include>s are the elements of
         * this object, with refDir as its base dir, and registers it as a project
         * reference under filesetId.
         */
        protected AbstractFileSet createFileset() {
            //---- Is this object a FileSet or a DirSet?
            AbstractFileSet fs;
            // A DirSet selects directories and a FileSet selects files, so the set's type must
            // follow isDir.
            if (isDir) {
                fs = new DirSet();
            }
            else {
                fs = new FileSet();
            }

            //---- Set the fileset/dirset's properties and <include>s.
            fs.setProject(diffTree.p);
            fs.setDir(refDir);
            Iterator itr = keySet().iterator();
            while (itr.hasNext()) {
                String elemName = (String) itr.next();
                fs.createInclude().setName(elemName);
            }
            
            //---- Without any include the set would match everything, so add one that matches nothing.
            if (keySet().size() == 0) {
                fs.createInclude().setName("a:b:c:d//THis si &&& not a file  !!! ");
            }
            
            //---- Set the ID for the new fileset.
            diffTree.p.addReference(filesetId, fs);

            // The dump happens after the reference is registered.
            if (diffTree.dumpFlag) diffTree.dumpPath(indicator, fs, filesetId);

            return fs;
        }

        /**
         * Returns a string that represents the elements of this object.
         */
        public String keysToString() {
            return stringFor(keySet(), null);
        }
        
        /**
         * Returns a string that represents the elements of and their associated
         * checksum values as key-value pairs.
         * @param nameValueSeparator The string that separates a key from its value in the output.
         */
        public String pairsToString(String nameValueSeparator) {
            return stringFor(keySet(), nameValueSeparator);
        }
        
        /**
         * Returns a delimited string for a given collection.
         * @param elems The elements to be concatenated together. 
         * @param nameValueSeparator The string that separates a key from its value in the output.
         * @return the elements concatenated together as one string, or "" if elems is null or empty.
         */
        private String stringFor(Collection elems, String nameValueSeparator) {
            // An empty collection yields "" rather than a lone delimiter.
            if (elems == null || elems.size() == 0) return "";
            StringBuffer buf = new StringBuffer();
            Iterator itr = elems.iterator();
            while (itr.hasNext()) {
                String elem = (String) itr.next();
                // The base directory's key "" is shown as ".".
                if (elem.equals("")) {
                    buf.append(delimiter + ".");
                }
                else {
                    buf.append(delimiter + elem);
                }
                if (nameValueSeparator != null) {
                    // A value still null is appended as "null".
                    String val = (String) get(elem);
                    buf.append(nameValueSeparator + val);
                }
            }
            // Drops the leading delimiter. Keys "", "a", "b" build ",.,a,b" and return ".,a,b";
            // with separator "=" the result looks like ".=v1,a=v2,b=v3".
            return buf.substring(delimiter.length());
        }
        
    }

    /**
     * Computes and returns the checksum for the contents of a given file.
     * @param file The file whose checksum is to be computed.  Must be a file and must exist.
     * @param algorithm The algorithm to be used to compute the checksum.
     * @return a hex-digit string that represents the file's contents.
     */
    private String generateChecksum(File file, String algorithm) {
        int readBufferSize = 8192;
        byte[] buf = new byte[readBufferSize];

        //---- Initialize the algorithm and open the file for reading.
        MessageDigest messageDigest = null;
        FileInputStream fis = null;
        DigestInputStream dis = null;
        try {
            // Every Java platform must provide MD5, so this fails only for other algorithm names.
            messageDigest = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            throw new BuildException("Could not initialize " + algorithm + " checksum", e);
        }

        //---- Compute the checksum.
        try {
            fis = new FileInputStream(file);
            // The digest is updated as bytes pass through. The loop below reads to end of file and
            // discards the data itself.
            dis = new DigestInputStream(fis, messageDigest);
            while (dis.read(buf, 0, readBufferSize) != -1);
        }
        catch (Exception e) {
            // A missing or unreadable file also ends up here as a BuildException.
            throw new BuildException("File IO problem while calculating checksum for '" + file + "'", e);
        }
        finally {
            // Close errors are ignored so they cannot replace the computed result or the original
            // exception.
            if (dis != null) { 
                try { dis.close(); } catch (Exception e) {}
            }
            if (fis != null) {
                try { fis.close(); } catch (Exception e) {}
            }
        }
        
        //---- Compute the hexadecimal checksum.
        byte[] fileDigest = messageDigest.digest();
        StringBuffer checksumBuf = new StringBuffer();
        for (int i = 0; i < fileDigest.length; i++) {
            // The mask turns the signed byte into 0..255: byte -1 becomes 255, "ff".
            String hexStr = Integer.toHexString(0xff & fileDigest[i]);
            // Single digits are padded, so 0x0a gives "0a" and an MD5 digest of 16 bytes always
            // gives 32 lowercase hex digits.
            if (hexStr.length() < 2) {
                checksumBuf.append("0");
            }
            checksumBuf.append(hexStr);
        }

        //---- Done.
        return checksumBuf.toString();
    }

    /**
     * Verifies that a given File object is valid as the root of a file tree.
     * @exception BuildException Raised if the supplied File object is not a valid directory or is nonexistent.
     */
    private void validateDir(File dir) throws BuildException {
        // Called only for the olddir and newdir attributes, before a fileset is built on them.
        if (!dir.exists()) 
            throw new BuildException(dir + " does not exist");
        if (!dir.isDirectory()) 
            throw new BuildException(dir + " is not a directory");
    }

}
