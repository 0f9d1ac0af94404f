package it.cynotro.mat.dlv.parser;

import it.cynotro.mat.dlv.program.AggregateAtom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.Disjunction;
import it.cynotro.mat.dlv.program.Expression;
import it.cynotro.mat.dlv.program.FunctionTerm;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Query;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.SimpleTerm;
import it.cynotro.mat.dlv.program.Term;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a logic program in DLV's text syntax and hands each rule and query, in order, to the
 * builder. Rules are h1 | h2 :- b1, b2. (v also separates head atoms), constraints :- b1, b2. and
 * queries b1, b2? A body literal is an atom, a builtin or an aggregate, each possibly under not.
 */
public class Director {

	private static final List<String> AGGREGATES = Arrays.asList("#count", "#sum", "#min", "#max", "#times");
	private static final List<String> COMPARISONS = Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=");
	private static final List<String> ARITHMETIC = Arrays.asList("+", "-", "*", "/");
	// Group 1 is white space or a % comment, which is skipped. Two-character symbols come before
	// their one-character prefixes.
	private static final Pattern TOKEN = Pattern.compile(
			"(\\s+|%[^\\n]*)|:-|==|!=|<>|<=|>=|#?[A-Za-z_]\\w*|\\d+|\"[^\"\\n]*\"|[-+*/=<>()|,.:?{}]");

	private final InputStream input;
	private Builder builder;
	private final List<String> tokens = new ArrayList<String>();
	private final List<Integer> lines = new ArrayList<Integer>();
	private int pos = 0;

	public Director(InputStream input) {
		this.input = input;
	}

	public void configureBuilder(Builder builder) {
		this.builder = builder;
	}

	public void start() throws ParseException {
		parse();
	}

	/**
	 * Reads the whole input, then hands the expressions over one by one; an error stops the
	 * reading where it is found.
	 */
	public void parse() throws ParseException {
		tokenize();
		while (pos < tokens.size()) {
			builder.addExpression(expression());
		}
	}

	private void tokenize() throws ParseException {
		String text;
		try {
			text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ParseException("cannot read the program: " + e.getMessage());
		}
		Matcher m = TOKEN.matcher(text);
		int line = 1;
		for (int at = 0; at < text.length(); at = m.end()) {
			if (!m.region(at, text.length()).lookingAt())
				throw new ParseException("line " + line + ": found '" + text.charAt(at) + "'");
			if (m.group(1) == null) {
				tokens.add(m.group());
				lines.add(line);
			}
			line += m.group().chars().filter(c -> c == '\n').count();
		}
	}

	private Expression expression() throws ParseException {
		Disjunction head = new Disjunction();
		Conjunction body = new Conjunction();
		if (!token(0).equals(":-")) {
			// A query's literals and a head's atoms start alike: the end, ? or not, tells them apart.
			body.add(literal());
			boolean commas = false;
			while (token(0).equals(",") || token(0).equals("|") || token(0).equals("v")) {
				commas |= next().equals(",");
				body.add(literal());
			}
			if (accept("?"))
				return new Query(body);
			for (Literal l : body) {
				if (commas || !l.isPositive() || l.isAggregate() || ((NormalAtom) l.getAtom()).isBuiltin())
					throw error("'?' after a query, or atoms separated by '|' in a head");
				head.add(l.getAtom());
			}
			body = new Conjunction();
		}
		if (accept(":-"))
			body = conjunction();
		expect(".");
		return new Rule(head, body);
	}

	private Conjunction conjunction() throws ParseException {
		Conjunction body = new Conjunction();
		do {
			body.add(literal());
		} while (accept(","));
		return body;
	}

	private Literal literal() throws ParseException {
		boolean positive = !accept("not");
		if (AGGREGATES.contains(token(0)))
			return new Literal(aggregate(null, null), positive);
		Term left;
		boolean trueNegated = token(0).equals("-") && isName(token(1));
		if (trueNegated || isName(token(0))) {
			if (trueNegated)
				pos++;
			NormalAtom atom = new NormalAtom(next(), arguments());
			atom.setTrueNegated(trueNegated);
			if (trueNegated || !COMPARISONS.contains(token(0)))
				return new Literal(atom, positive);
			// the atom was the left term of a comparison
			left = atom.arity() == 0 ? new SimpleTerm(atom.getName()) : new FunctionTerm(atom.getName(), atom.attributes());
		} else {
			left = term();
		}
		if (!COMPARISONS.contains(token(0)))
			throw error("a comparison");
		String operator = next();
		if (AGGREGATES.contains(token(0)))
			return new Literal(aggregate(left, operator), positive);
		Term right = term();
		if (operator.equals("=") && ARITHMETIC.contains(token(0)))
			return new Literal(new NormalAtom(next(), Arrays.asList(left, right, term())), positive);
		return new Literal(new NormalAtom(operator, Arrays.asList(left, right)), positive);
	}

	private AggregateAtom aggregate(Term lowerGuard, String lowerOperator) throws ParseException {
		String function = next();
		expect("{");
		List<Term> vars = new ArrayList<Term>();
		if (!token(0).equals(":")) {
			do {
				vars.add(term());
			} while (accept(","));
		}
		expect(":");
		Conjunction body = conjunction();
		expect("}");
		String upperOperator = COMPARISONS.contains(token(0)) ? next() : null;
		Term upperGuard = upperOperator == null ? null : term();
		return new AggregateAtom(function, vars, body, lowerGuard, lowerOperator, upperOperator, upperGuard);
	}

	private Term term() throws ParseException {
		if (token(0).equals("-") && token(1).matches("\\d+")) {
			pos += 2;
			return new SimpleTerm("-" + tokens.get(pos - 1));
		}
		if (!token(0).matches("\\w+|\".*\""))
			throw error("a term");
		String text = next();
		if (isName(text) && token(0).equals("("))
			return new FunctionTerm(text, arguments());
		return new SimpleTerm(text);
	}

	private List<Term> arguments() throws ParseException {
		List<Term> terms = new ArrayList<Term>();
		if (accept("(")) {
			do {
				terms.add(term());
			} while (accept(","));
			expect(")");
		}
		return terms;
	}

	/**
	 * A predicate, constant or function name, or a #name.
	 */
	private static boolean isName(String token) {
		return token.matches("#?[a-z]\\w*");
	}

	/**
	 * The token so many places ahead, or "" past the end.
	 */
	private String token(int ahead) {
		return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : "";
	}

	private String next() throws ParseException {
		if (pos == tokens.size())
			throw error("more");
		return tokens.get(pos++);
	}

	private boolean accept(String token) {
		if (!token(0).equals(token))
			return false;
		pos++;
		return true;
	}

	private void expect(String token) throws ParseException {
		if (!accept(token))
			throw error("'" + token + "'");
	}

	private ParseException error(String expected) {
		if (pos == tokens.size())
			return new ParseException("line " + (pos == 0 ? 1 : lines.get(pos - 1)) + ": found the end of the input, expected " + expected);
		return new ParseException("line " + lines.get(pos) + ": found '" + tokens.get(pos) + "', expected " + expected);
	}
}
