package it.cynotro.mat.dlv.program;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An atom in a body, possibly under default negation (not).
 */
public class Literal {

	private final Atom atom;
	private final boolean positive;

	public Literal(Atom atom, boolean positive) {
		this.atom = atom;
		this.positive = positive;
	}

	public Atom getAtom() {
		return atom;
	}

	public boolean isPositive() {
		return positive;
	}

	public boolean isAggregate() {
		return atom instanceof AggregateAtom;
	}

	public String getName() {
		return atom.getName();
	}

	/**
	 * The terms of a normal atom; an aggregate has none.
	 */
	public List<Term> attributes() {
		if (atom instanceof NormalAtom)
			return ((NormalAtom) atom).attributes();
		return Collections.emptyList();
	}

	public int arity() {
		return attributes().size();
	}

	/**
	 * The distinct variables among the atom's terms.
	 */
	public Set<Term> getVariables() {
		Set<Term> vars = new LinkedHashSet<Term>();
		for (Term t : attributes()) {
			if (t.isVariable())
				vars.add(t);
		}
		return vars;
	}

	@Override
	public String toString() {
		return (positive ? "" : "not ") + atom;
	}
}
