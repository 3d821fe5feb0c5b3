/*
 * Declares text output, rsbImport taking a prefix, name and type, and named formatting of a string
 * array, an item or a single string with arguments. It also gets and sets items by name, and each
 * of these calls except write may raise RSBException.
 */
package belvomex.dynamicscrm;

import java.io.IOException;

public interface RSBLanguageService {

    // Writes the given text to the output.
    public void write(String in) throws IOException;

    public void rsbImport(String prefix, String name, String type) throws RSBException;
    public String format(String name, String[] value, String[] args) throws RSBException;
    public String format(String name, RSBItem value, String[] args) throws RSBException;
    public String format(String name, String value, String[] args) throws RSBException;

    public RSBItem getItem(String name) throws RSBException;
    public void setItem(String name, RSBItem item) throws RSBException;

}
