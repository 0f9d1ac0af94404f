package it.cynotro.mat.dlv.program;

/**
 * A variable (its text starts with an upper-case letter or _) or a constant (a name, an integer,
 * a quoted string).
 */
public class SimpleTerm implements Term {

	private final String text;

	public SimpleTerm(String text) {
		this.text = text;
	}

	@Override
	public boolean isVariable() {
		return Character.isUpperCase(text.charAt(0)) || text.charAt(0) == '_';
	}

	@Override
	public boolean isGround() {
		return !isVariable();
	}

	@Override
	public boolean isComplex() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SimpleTerm && text.equals(((SimpleTerm) o).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
