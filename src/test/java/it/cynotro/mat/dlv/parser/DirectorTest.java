/*
 * Tests the parser. parse turns program text into a Program by wiring a SimpleProgramBuilder into
 * a Director, and other tests reuse it. The tests check the literal kinds read from one rule, the
 * messages of syntax errors, and the kind, size and groundness each Rule reports.
 */
package it.cynotro.mat.dlv.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Program;
import it.cynotro.mat.dlv.program.Query;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.SimpleProgramBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DirectorTest {

	/**
	 * Parses a program text as the programs do.
	 */
	public static Program parse(String text) throws ParseException {
		Director director = new Director(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		SimpleProgramBuilder builder = new SimpleProgramBuilder();
		// configureBuilder must come before parse so the builder receives the parsed expressions;
		// getProductHandler then returns what it built.
		director.configureBuilder(builder);
		director.parse();
		return builder.getProductHandler();
	}

	@Test
	public void readsEveryKindOfLiteral() throws ParseException {
		Program program = parse("% a comment\n"
				+ "a v -b(\"s\") :- c(X,f(Y)), not d(X), X < 3, Z = X - 1, #int(X), 1 < #count{W : e(W)} <= 2.\n"
				+ ":- a.\n"
				+ "c(1,Y), not a?\n");
		// The comment line yields no expression, leaving the rule, the constraint and the query
		// ending in '?'.
		assertEquals(3, program.size());
		Rule rule = (Rule) program.get(0);
		// toString writes the v disjunction as | and drops spaces around built-in and aggregate
		// comparisons.
		assertEquals("a | -b(\"s\") :- c(X,f(Y)), not d(X), X<3, Z=X-1, #int(X), 1<#count{W : e(W)}<=2.", rule.toString());
		NormalAtom negated = (NormalAtom) rule.getHead().get(1);
		assertTrue(negated.isTrueNegated());
		assertEquals("b", negated.getName());
		Conjunction body = rule.getBody();
		// The second argument of c is f(Y), a function term, so it is complex.
		assertTrue(body.get(0).attributes().get(1).isComplex());
		assertFalse(body.get(1).isPositive());
		// Literals 0 and 1 are c and not d; literals 2 to 4 are X<3, Z=X-1 and #int(X), which are
		// all expected to be built-in.
		for (int i = 0; i < 5; i++)
			assertEquals(i >= 2, ((NormalAtom) body.get(i).getAtom()).isBuiltin());
		AggregateAtom count = (AggregateAtom) body.get(5).getAtom();
		assertEquals("#count", count.getName());
		assertEquals("1", count.getLowerGuard().toString());
		assertEquals("2", count.getUpperGuard().toString());
		assertTrue(((Rule) program.get(1)).isConstraint());
		// The query body holds c(1,Y) and not a.
		assertEquals(2, ((Query) program.get(2)).body().size());
	}

	@Test
	public void aSyntaxErrorNamesItsLineAndWhatWasFound() {
		ParseException e = assertThrows(ParseException.class, () -> parse("p(1).\nq(X) :- p(X), .\n"));
		// The message gives the line, then the token found, then what was expected.
		assertEquals("line 2: found '.', expected a term", e.getMessage());
		e = assertThrows(ParseException.class, () -> parse("p(1).\n\nnot q :- p(1).\n"));
		assertTrue(e.getMessage(), e.getMessage().startsWith("line 3: found ':-'"));
		e = assertThrows(ParseException.class, () -> parse("p(1) $ q.\n"));
		// An unknown character gives only the found part, with no expected clause.
		assertEquals("line 1: found '$'", e.getMessage());
	}

	@Test
	public void rulesKnowTheirKindSizeAndGroundness() throws ParseException {
		Program program = parse("a. a | b. a :- b, not c. :- a. p(X) :- q(X). p :- #count{X : q(X)} > 1. p(f(a)) :- q(1).");
		Rule fact = (Rule) program.get(0), disjunction = (Rule) program.get(1), withNot = (Rule) program.get(2);
		Rule constraint = (Rule) program.get(3), nonGround = (Rule) program.get(4);
		Rule aggregate = (Rule) program.get(5), function = (Rule) program.get(6);
		assertTrue(fact.isFact());
		assertFalse(disjunction.isFact());
		assertFalse(constraint.isFact());
		assertTrue(constraint.isConstraint());
		// Horn here means one head atom and no not; variables do not matter, as the non-ground
		// rule shows.
		assertTrue(fact.isHorn());
		assertTrue(nonGround.isHorn());
		assertFalse(disjunction.isHorn());
		assertFalse(withNot.isHorn());
		// size counts head and body literals together: a | b has 2 and a :- b, not c has 3.
		assertEquals(2, disjunction.size());
		assertEquals(3, withNot.size());
		assertTrue(withNot.isGround());
		// A function term built only from constants is ground, while the variables inside the
		// aggregate make that rule non-ground.
		assertTrue(function.isGround());
		assertFalse(nonGround.isGround());
		assertFalse(aggregate.isGround());
		// Because it contains non-ground rules, the program as a whole is not ground.
		assertFalse(program.isGround());
	}
}
