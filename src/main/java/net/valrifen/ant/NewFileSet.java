package net.valrifen.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Reference;

/**
 * A <newfileset> element that is used within <difftree> elements
 * to declare the "new" directory tree. 
 */
public class NewFileSet extends FileSet {
  /**
   * The id attribute becomes a refid, so the element reuses a fileset defined elsewhere.
   * The fileset is the one that holds the id now: Ant registers this element under the
   * same id once its attributes are set.
   */
  public void setId(String id) {
    final Object fileset = getProject().getReference(id);
    super.setRefid(new Reference(getProject(), id) {
      public Object getReferencedObject(Project fallback) {
        return fileset;
      }
    });
  }
  
  /**
   * Does nothing; the element only carries fileset settings.
   */
  public void execute() throws BuildException {
  }
}
