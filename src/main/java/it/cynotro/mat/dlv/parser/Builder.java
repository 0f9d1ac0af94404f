package it.cynotro.mat.dlv.parser;

import it.cynotro.mat.dlv.program.Expression;

/**
 * Receives from the Director each rule and query, in the order they are read.
 */
public interface Builder {

	void addExpression(Expression expression);

	/**
	 * What the expressions were handed to.
	 */
	Object getProductHandler();
}
