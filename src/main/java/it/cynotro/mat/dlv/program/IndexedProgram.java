package it.cynotro.mat.dlv.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A program that indexes its rules by the atoms and predicates of their bodies. Builtins and
 * aggregates are not indexed.
 */
public class IndexedProgram extends Program {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, List<Rule>> bodyRulesAtomMap = new HashMap<String, List<Rule>>();
	private final HashMap<String, List<Rule>> bodyRulesPredicateMap = new HashMap<String, List<Rule>>();
	private final HashMap<String, Atom> atomMap = new HashMap<String, Atom>();
	private final HashMap<String, NormalAtom> predicateMap = new HashMap<String, NormalAtom>();

	public IndexedProgram(Program program) {
		for (Expression e : program)
			add(e);
	}

	@Override
	public boolean add(Expression expression) {
		if (expression instanceof Rule) {
			Rule rule = (Rule) expression;
			for (Atom a : rule.getHead())
				index(a);
			for (Literal l : rule.getBody()) {
				if (index(l.getAtom())) {
					bodyRulesAtomMap.computeIfAbsent(l.getAtom().toString(), k -> new ArrayList<Rule>()).add(rule);
					bodyRulesPredicateMap.computeIfAbsent(l.getName(), k -> new ArrayList<Rule>()).add(rule);
				}
			}
		}
		return super.add(expression);
	}

	/**
	 * Records a normal atom that is not a builtin, and tells whether it was one.
	 */
	private boolean index(Atom atom) {
		if (!(atom instanceof NormalAtom) || ((NormalAtom) atom).isBuiltin())
			return false;
		atomMap.put(atom.toString(), atom);
		predicateMap.putIfAbsent(atom.getName(), (NormalAtom) atom);
		return true;
	}

	/**
	 * Atom text to the rules with that atom in a body literal.
	 */
	public HashMap<String, List<Rule>> getBodyRulesAtomMap() {
		return bodyRulesAtomMap;
	}

	/**
	 * Predicate name to the rules with it in a body literal.
	 */
	public HashMap<String, List<Rule>> getBodyRulesPredicateMap() {
		return bodyRulesPredicateMap;
	}

	public HashMap<String, Atom> getAtomMap() {
		return atomMap;
	}

	/**
	 * Predicate name to one atom of it.
	 */
	public HashMap<String, NormalAtom> getPredicateMap() {
		return predicateMap;
	}

	/**
	 * The rules with an empty body; the disjunctive ones (a | b.) only when asked for.
	 */
	public List<Rule> getFacts(boolean withDisjunctive) {
		List<Rule> facts = new ArrayList<Rule>();
		for (Expression e : this) {
			if (e instanceof Rule) {
				Rule r = (Rule) e;
				if (r.isFact() || (withDisjunctive && r.bodySize() == 0 && r.HeadSize() > 1))
					facts.add(r);
			}
		}
		return facts;
	}
}
