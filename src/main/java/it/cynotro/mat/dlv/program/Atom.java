package it.cynotro.mat.dlv.program;

/**
 * An atom of a rule. Two atoms are equal when they are of one class and read the same.
 */
public abstract class Atom {

	public abstract String getName();

	public abstract boolean isGround();

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
