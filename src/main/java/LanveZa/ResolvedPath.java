package LanveZa;

/** A script path after alias resolution, and its folder. */
public class ResolvedPath {
  public String path;
  public String directory;
}
