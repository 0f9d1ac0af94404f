package it.cynotro.mat.dlv.program;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * The body of a rule, of a query or of an aggregate.
 */
public class Conjunction extends ArrayList<Literal> {

	private static final long serialVersionUID = 1L;

	public boolean isGround() {
		for (Literal l : this) {
			if (!l.getAtom().isGround())
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return stream().map(Object::toString).collect(Collectors.joining(", "));
	}
}
