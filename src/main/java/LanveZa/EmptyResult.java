package LanveZa;

import java.util.ArrayList;

/** A result without rows or columns (statements that return nothing). */
public class EmptyResult extends DynamicsResultSet {
	public EmptyResult() {
		this.rows = new ArrayList();
	}
}
