/*
 * Adds no members; all behavior is inherited from getrootpath under this name.
 */
package belvomex.dynamicscrm.formatters;

public class rootpath extends getrootpath
{
}
