package it.cynotro.mat.dlv.program;

import java.util.ArrayList;

/**
 * A logic program: its rules and queries in the order they were read. Subclasses override add to
 * receive each expression as it is parsed.
 */
public class Program extends ArrayList<Expression> {

	private static final long serialVersionUID = 1L;

	/**
	 * True when every rule is ground; queries are not looked at.
	 */
	public boolean isGround() {
		for (Expression e : this) {
			if (e instanceof Rule && !((Rule) e).isGround())
				return false;
		}
		return true;
	}
}
