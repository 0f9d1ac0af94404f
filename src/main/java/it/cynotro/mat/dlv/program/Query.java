/*
 * Wraps the conjunction of a query. It is ground when its body is, and it prints as the body
 * followed by ?.
 */
package it.cynotro.mat.dlv.program;

/**
 * A query b1, ..., bn?
 */
public class Query extends Expression {

	private final Conjunction body;

	public Query(Conjunction body) {
		this.body = body;
	}

	public Conjunction body() {
		return body;
	}

	public boolean isGround() {
		return body.isGround();
	}

	@Override
	public String toString() {
		return body + "?";
	}
}
