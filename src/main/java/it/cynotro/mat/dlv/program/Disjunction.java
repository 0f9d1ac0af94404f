/*
 * Holds a rule's head atoms in order and prints them joined by " | ", one of the separators the
 * Director reads.
 */
package it.cynotro.mat.dlv.program;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * The head of a rule.
 */
public class Disjunction extends ArrayList<Atom> {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return stream().map(Object::toString).collect(Collectors.joining(" | "));
	}
}
