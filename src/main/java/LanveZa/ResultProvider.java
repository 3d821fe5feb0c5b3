/*
 * Interface that adds nothing to ProgressListener except its own type name.
 */
package LanveZa;

public interface ResultProvider extends ProgressListener {
}
