package it.cynotro.mat.dlv.program;

/**
 * An argument of an atom: a variable, a constant or a function term. Terms are equal when they
 * read the same.
 */
public interface Term {

	boolean isVariable();

	boolean isGround();

	/**
	 * True for a function term such as f(X).
	 */
	boolean isComplex();
}
