package it.cynotro.mat.dlv.program;

import it.cynotro.mat.dlv.parser.Builder;

/**
 * Hands every parsed expression to a program's add. Without a configured program, a new Program
 * collects them.
 */
public class SimpleProgramBuilder implements Builder {

	private Program productHandler = new Program();

	public void configureProductHandler(Program program) {
		this.productHandler = program;
	}

	@Override
	public Program getProductHandler() {
		return productHandler;
	}

	@Override
	public void addExpression(Expression expression) {
		productHandler.add(expression);
	}
}
