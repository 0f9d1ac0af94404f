package it.cynotro.mat.dlv.program;

/**
 * A statement of a logic program: a rule or a query.
 */
public abstract class Expression {
}
