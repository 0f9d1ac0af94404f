package it.cynotro.mat.dlv.program;

/**
 * A rule h1 | ... | hn :- b1, ..., bm. A fact has an empty body, a constraint an empty head.
 * Rules are compared by identity, so a body sorted in place keeps the rule's place in a HashSet.
 */
public class Rule extends Expression {

	private final Disjunction head;
	private final Conjunction body;

	public Rule(Disjunction head, Conjunction body) {
		this.head = head;
		this.body = body;
	}

	public Disjunction getHead() {
		return head;
	}

	public Disjunction head() {
		return head;
	}

	public Conjunction getBody() {
		return body;
	}

	public Conjunction body() {
		return body;
	}

	public int HeadSize() {
		return head.size();
	}

	public int bodySize() {
		return body.size();
	}

	/**
	 * Rule size is body plus head.
	 */
	public int size() {
		return head.size() + body.size();
	}

	/**
	 * An empty body and exactly one head atom; a | b. is a disjunctive rule, not a fact.
	 */
	public boolean isFact() {
		return body.isEmpty() && head.size() == 1;
	}

	public boolean isConstraint() {
		return head.isEmpty();
	}

	/**
	 * At most one head atom and no default negation in the body.
	 */
	public boolean isHorn() {
		if (head.size() > 1)
			return false;
		for (Literal l : body) {
			if (!l.isPositive())
				return false;
		}
		return true;
	}

	public boolean isGround() {
		for (Atom a : head) {
			if (!a.isGround())
				return false;
		}
		return body.isGround();
	}

	@Override
	public String toString() {
		if (body.isEmpty())
			return head + ".";
		return (head.isEmpty() ? "" : head + " ") + ":- " + body + ".";
	}
}
