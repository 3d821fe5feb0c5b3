/*
 * Declares no members of its own, so all its behavior comes from StatementOperation.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.StatementOperation;

public class ExecuteStatement extends StatementOperation
{
}
