/*
 * Estimates how large a logic program's grounding would be, without grounding it. addRule sorts
 * incoming rules into facts, constraints and other rules, and it also feeds the dependency graph.
 * A single evaluateProgram call then counts the facts and their distinct values per argument
 * position. It walks the graph's components in order and estimates, for each rule, how many ground
 * instances its body join yields. Those estimates raise the head predicates' undefined tuple
 * counts and selectivities, which later rules read, so order matters; the getters report the
 * totals afterwards.
 */
import it.cynotro.mat.dlv.program.Atom;
import it.cynotro.mat.dlv.program.Conjunction;
import it.cynotro.mat.dlv.program.Literal;
import it.cynotro.mat.dlv.program.NormalAtom;
import it.cynotro.mat.dlv.program.Rule;
import it.cynotro.mat.dlv.program.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Catalog{
	FullNonGroundDependencyGraph dg;
	FeaturizerCheap featurizerGround;
	/**
	 * Maps each head predicate to the rules deriving it; facts and constraints are stored
	 * elsewhere.
	 */
	HashMap<String,HashSet<Rule>> predicate2Head;
	ArrayList<Rule> constraints;
	/**
	 * Fact atoms per predicate; init sets this to null, so a fact passed to addRule afterwards
	 * throws.
	 */
	HashMap<String,HashSet<NormalAtom>> facts;
	/**
	 * Tuple counts per predicate: the true counts come from facts, and the undefined counts
	 * (below) come from rule estimates.
	 */
	HashMap<String,Integer> trueTuples;
	HashMap<String,Integer> undefTuples;
	/**
	 * Per predicate, the number of distinct values at each argument position, capped at universe
	 * after every addition.
	 */
	HashMap<String,int[]> trueSelectivity;
	HashMap<String,int[]> undefSelectivity;
	/**
	 * Rules whose counters were already added, so a rule reached through several heads, or a
	 * ground recursive rule, is not counted again.
	 */
	HashSet<Rule> alreadyProcessed;
	HashSet<String> universeSet;
	/**
	 * Number of distinct argument strings over all facts, set by init.
	 */
	int universe;

	/**
	 * Passes made over a component's recursive rules; with 4, a non-ground recursive rule adds its
	 * estimate four times, three in the loop and once at the end.
	 */
	private int NumberOfRecursiveCalls = 4;
	
	/**
	 * Running statistics of a partial body join: estimated true and undefined tuples, and for each
	 * bound variable the number of distinct values it takes.
	 */
	static class JoinStatistics{
		public HashMap<String,Integer> bodySelectivityTrue = new HashMap<String, Integer>();
		public HashMap<String,Integer> bodySelectivityUndef = new HashMap<String, Integer>();
		public int bodyTuplesTrue =0 ;
		public int bodyTuplesUndef =0;

		
		/**
		 * Starts a join at its first literal, taking that predicate's counts and each variable's
		 * position selectivity; a variable repeated in the literal keeps its last position's
		 * value.
		 */
		public void getStatsFrom(Literal l,Catalog c){
			bodyTuplesTrue= c.getTuples(l.getName(), true);
			bodyTuplesUndef= c.getTuples(l.getName(), false);
			int pos=0;
			for(Term t: l.attributes()){
				if(t.isVariable()){
					bodySelectivityTrue.put(t.toString(), c.getSelectivity(l.getName(), pos, true));
					bodySelectivityUndef.put(t.toString(), c.getSelectivity(l.getName(), pos, false));
				}
				pos++;
			}
		}
		
		public void estimateJoinAndUpdateCounters(Literal l,Catalog c){
	
			// Shared variables are those already bound by earlier literals, each kept with its
			// position in l.
			HashSet<String> joinVars = new HashSet<String>();
			HashMap<String,Integer> joinVarPos = new HashMap<String,Integer>();
			Term v;
			for(int i=0;i<l.attributes().size();i++){
				v= l.attributes().get(i);
				if(!v.isVariable()) continue;
				if(bodySelectivityTrue.keySet().contains(v.toString())){
					joinVars.add(v.toString());
					joinVarPos.put(v.toString(),i);
				}
			}
			
			
			// With no shared variable the join is a cross product; the undefined side multiplies
			// by all of l's tuples, true and undefined.
			if(joinVars.size()==0){
				bodyTuplesTrue*=c.getTuples(l.getName(),true);
				bodyTuplesUndef*=c.getAllTuples(l.getName());
			}else{
				// Each shared variable divides by the larger distinct count: 100 body tuples with
				// 10 values of X, joined to 50 tuples with 20 values of X, give 100*50/20 = 250.
				int TxS_true = bodyTuplesTrue*c.getTuples(l.getName(),true);
				int TxS_undef = bodyTuplesUndef*c.getAllTuples(l.getName());
				int prodSel_true = 1;
				int prodSel_undef = 1;
				for(String v2: joinVars){
					int sel_true=bodySelectivityTrue.get(v2);
					int sel_undef=bodySelectivityUndef.get(v2);
					sel_true=Math.max(sel_true,c.getSelectivity(l.getName(), joinVarPos.get(v2), true));
					sel_undef=Math.max(sel_undef,c.getSelectivity(l.getName(), joinVarPos.get(v2), false));
					prodSel_true*=sel_true;
					prodSel_undef*=sel_undef;
				}
				// Integer division truncates, so small estimates can drop to zero. A side with no
				// distinct values has no tuples either, and the divisor stays at least 1.
				bodyTuplesTrue=TxS_true/Math.max(prodSel_true,1);
				bodyTuplesUndef=TxS_undef/Math.max(prodSel_undef,1);
			}
			
			// A shared variable keeps the smaller count, since its values must occur on both
			// sides; a newly bound variable takes l's count at its position.
			for(int i=0;i<l.attributes().size();i++){
				v= l.attributes().get(i);
				if(!v.isVariable()) continue;
				if(joinVars.contains(v.toString())){
					bodySelectivityTrue.put(v.toString(),
							Math.min(bodySelectivityTrue.get(v.toString()), c.getSelectivity(l.getName(), i, true)));
					bodySelectivityUndef.put(v.toString(),
							Math.min(bodySelectivityUndef.get(v.toString()), c.getSelectivity(l.getName(), i, false)));
				}else{
					bodySelectivityTrue.put(v.toString(),c.getSelectivity(l.getName(), i, true));
					bodySelectivityUndef.put(v.toString(),c.getSelectivity(l.getName(), i, false));
				}
			}
			
		}
	}
	
	public Catalog(){
		dg = new FullNonGroundDependencyGraph();
		featurizerGround = new FeaturizerCheap();
		predicate2Head = new HashMap<String, HashSet<Rule>>();
		constraints = new ArrayList<Rule>();
		facts = new HashMap<String, HashSet<NormalAtom>>();
		trueTuples = new HashMap<String, Integer>();
		undefTuples = new HashMap<String, Integer>();
		trueSelectivity = new HashMap<String,int[]>();
		undefSelectivity = new HashMap<String,int[]>();
		alreadyProcessed = new HashSet<Rule>();
		universeSet = new HashSet<String>();
		universe = 0;
	}
	
	/**
	 * A predicate with no facts and no estimated tuples yet has zero.
	 */
	protected Integer getTuples(String pred,boolean isTrueTuple){
		HashMap<String,Integer> tuples;
		if (isTrueTuple)
			tuples= trueTuples;
		else
			tuples= undefTuples;
		Integer tuplesOfPred = tuples.get(pred);
		return tuplesOfPred==null ? 0 : tuplesOfPred;
	}
	
	/**
	 * Sums the true and undefined tuples, giving zero for an unknown predicate.
	 */
	protected Integer getAllTuples(String pred){
		return getTuples(pred, true)+getTuples(pred,false);
	}
	
	/**
	 * Returns null when the predicate has no array yet.
	 */
	protected int[] getSelectivity(String pred,boolean isTrueTuple){
		HashMap<String,int[]> tuples;
		if (isTrueTuple)
			tuples= trueSelectivity;
		else
			tuples= undefSelectivity;
		int[] selecOfPred = tuples.get(pred);
		return selecOfPred;
	}
	
	/**
	 * Returns 0 when the predicate has no selectivity array at all.
	 */
	protected Integer getSelectivity(String pred,int pos,boolean isTrueTuple){
		int[] selectivity = getSelectivity(pred,isTrueTuple);
		if(selectivity==null)
			return 0;
		else
			return selectivity[pos];
	}
	
	/**
	 * Adds val to the predicate's count, creating the entry on first use.
	 */
	protected void addTuples(String pred,int val,boolean isTrueTuple){
		HashMap<String,Integer> tuples;
		if (isTrueTuple)
			tuples= trueTuples;
		else
			tuples= undefTuples;
		Integer tuplesOfPred = tuples.get(pred);
		if(tuplesOfPred==null){
			tuplesOfPred = val;
			tuples.put(pred, tuplesOfPred);
		}else{
			tuplesOfPred+=val;
			tuples.put(pred, tuplesOfPred);
		}
	}
	
	/**
	 * A new entry copies vals; later calls add elementwise over the stored length, so vals must be
	 * at least that long.
	 */
	protected void addToSelectivity(String pred, int[] vals, boolean isTrueTuple){
		HashMap<String,int[]> tuples;
		if (isTrueTuple)
			tuples= trueSelectivity;
		else
			tuples= undefSelectivity;
		int[] selecOfPred = tuples.get(pred);
		if(selecOfPred==null){
			selecOfPred = new int[vals.length];
			for(int i=0;i<selecOfPred.length;i++){
				selecOfPred[i]=vals[i];
			}
			tuples.put(pred, selecOfPred);
		}else {
			for(int i=0;i<selecOfPred.length;i++){
				selecOfPred[i]+=vals[i];
			}
		}
		// Caps each position at universe: with a universe of 5, a stored [3] plus [4] gives 7,
		// which is cut to 5.
		for(int i=0;i<selecOfPred.length;i++){
			if(selecOfPred[i]>universe) selecOfPred[i]=universe;
		}
	}
	
	public void evaluateProgram() {
		// Fact counts and the universe must be in place before any rule reads them.
		init();
		// The inspector (Kosaraju's) lists the components of the full graph, negative arcs
		// included, in topological order: those that others read from come first.
		for(Set<String> comp : dg.getFullStronglyConnectedComponents()){
			evaluateRules(comp);
		}
		// Heads of rules with an empty body, such as a | b., stand in no graph.
		for(String pred : predicate2Head.keySet()){
			if(!dg.fullGraph.containsVertex(pred))
				evaluateRules(Collections.singleton(pred));
		}
		 // Once all strongly connected components are processed 
		 // perform join ordering for constraints
		 for(Rule c: constraints){
			 // Constraints come last because no rule reads from them; non-ground ones replace the
			 // fresh JoinStatistics with their own.
			 evaluateRuleAndUpdateCounters(c,new JoinStatistics());
		 }
		 // the estimated distinct ground atoms
		 for(int tuples : trueTuples.values()){
			 atoms+=tuples;
		 }
		 for(int tuples : undefTuples.values()){
			 atoms+=tuples;
		 }
	}

	/**
	 * A rule with a body literal in comp is recursive; every other rule is an exit rule and is
	 * estimated once, before the recursive passes.
	 */
	private void evaluateRules(Set<String> comp) {
		//separate exit rules from recursive
		ArrayList<Rule>  exit = new ArrayList<Rule>();
		ArrayList<Rule>  recursive = new ArrayList<Rule>(); 
		for(String pred:comp){			
			HashSet<Rule> rulesWithPredicateInHead = predicate2Head.get(pred);
			if(rulesWithPredicateInHead==null){
				rulesWithPredicateInHead= new HashSet<Rule>();
			}
			nextRule:
			for(Rule r: rulesWithPredicateInHead){
				Conjunction body = r.body();
				for(Literal l: body){
					if(comp.contains(l.getName())){
						if(!recursive.contains(r))
							recursive.add(r);
						continue nextRule;
					}
				}
				// A rule with two heads in comp is added here twice; alreadyProcessed skips the
				// second copy.
				exit.add(r);
			}
		}
		//compute for each exit rule
		for(Rule exR:exit){
			// A rule with heads in several components was estimated in the first of them.
			if(!alreadyProcessed.add(exR)) continue;
			JoinStatistics stat = new JoinStatistics();
			evaluateRuleAndUpdateCounters(exR,stat);
		}
		
		//if there are recursive rule compute join order
		JoinStatistics[] ruleStats = new JoinStatistics[recursive.size()];
		// Each pass adds the estimates again, so head tuple counts grow and later passes read
		// larger inputs; ground rules are marked processed in the first pass and skipped after
		// that.
		for(int k=0;k<NumberOfRecursiveCalls-1;k++) {
			for(int i =0;i<ruleStats.length;i++){
				Rule recR = recursive.get(i);
				if(alreadyProcessed.contains(recR))continue;
				evaluateRecursiveRuleAndUpdateCounters(recR,ruleStats[i]);
			}
		}
		//update final counters
		for(int i =0;i<ruleStats.length;i++){
			Rule recR = recursive.get(i);
			if(!alreadyProcessed.contains(recR))
				evaluateRuleAndUpdateCounters(recR,ruleStats[i]);
			alreadyProcessed.add(recR);
		}
		
	}
	
	private void evaluateRecursiveRuleAndUpdateCounters(Rule recR,
			JoinStatistics joinStatistics) {
		//TODO handle function free recursions
		evaluateRuleAndUpdateCounters(recR, joinStatistics);
	}

	
	
	/**
	 * Facts add nothing here. Ground rules go to featurizerGround and count once; non-ground rules
	 * get their body join estimated, ignoring the stat passed in.
	 */
	private void evaluateRuleAndUpdateCounters(Rule r,JoinStatistics stat){
		if(r.isFact()) return;
		if(r.isGround()){
			//ground featureCollection
			featurizerGround.add(r);
			alreadyProcessed.add(r);
			updateCountersForRule(r,stat);
		}else{
			Conjunction body = r.getBody();
			stat = computeUllmanFormulaForConjunction(body);
			updateCountersForRule(r,stat);
		}
	}

	/**
	 * The rule counts as n ground rules: 1 when it is ground or has no estimate, else the
	 * estimated body tuples; they are counted by the kinds FeaturizerCheap.add counts.
	 */
	private void updateCountersForRule(Rule r, JoinStatistics stat) {
		// A stat with 200 true and 50 undefined body tuples gives n = 250.
		int n = (r.isGround() || stat==null) ? 1 : stat.bodyTuplesTrue+stat.bodyTuplesUndef;
		rules+=n;
		if(r.isConstraint()){
			numberOfConstraints+=n;
		}else{
			if(r.HeadSize()==1) normal+=n;
			if(r.HeadSize()>1){
				disjunctive+=n;
				if(r.bodySize()==0) numberOfDisjunctiveFacts+=n;
			}
			if(r.isHorn()) horn+=n;
		}
		// Only rules whose r.size() is 1, 2 or 3 are tallied here.
		switch (r.size()) {
			case 1: unary+=n; break;
			case 2: binary+=n; break;
			case 3: ternary+=n; break;
		}
		for(Atom a:r.getHead()){
			NormalAtom na = (NormalAtom)a;
			// Each head atom gains n undefined tuples. A position takes one value for a constant
			// and, for a body variable, its distinct values in the join, at most n.
			addTuples(a.getName(),n,false);
			int[] vals = new int[na.arity()];
			for(int i=0;i<vals.length;i++){
				String v=na.getAttributeAt(i).toString();
				vals[i]=1;
				// With n = 250 and X having 10 true and 3 undefined values, the position gets
				// min(13, 250) = 13; a constant keeps 1.
				if(stat!=null && stat.bodySelectivityTrue.containsKey(v))
					vals[i]=stat.bodySelectivityTrue.get(v)+stat.bodySelectivityUndef.get(v);
				vals[i]=Math.min(vals[i],n);
			}
			addToSelectivity(a.getName(), vals, false);
		}
	}

	/**
	 * Scans from pos for the first literal whose atom is a non-builtin NormalAtom and returns the
	 * index just past it, or -1; pos must be below body.size().
	 */
	private int findPosNextNormalLiteral(Conjunction body, int pos) {
		boolean found=false;
		do{
			Literal bLit=body.get(pos);
			Atom ba=bLit.getAtom();
			if(ba instanceof NormalAtom){
				NormalAtom na=(NormalAtom)ba;
				if(!na.isBuiltin()){
					found=true;
				}
			}
			pos++;
		}while(pos<body.size() && !found);
		return found ? pos:-1;
	}
	
	/**
	 * Returns null for an empty or all-builtin body, so the rule then counts once.
	 */
	private JoinStatistics computeUllmanFormulaForConjunction(Conjunction body) {
		
		// With no literal to join there is no estimate.
		if(body.size()==0) return null;
		// Putting the largest predicates first fixes the order the estimate joins in; the
		// conjunction itself is sorted.
		body = reorderBody(body);
		
		JoinStatistics partialJoin = new JoinStatistics();
		
		// pos is the index just past the literal found.
		int pos= findPosNextNormalLiteral(body, 0);
		if(pos==-1) return null; //is all builtin
		Literal firstLiteral = body.get(pos-1);
		partialJoin.getStatsFrom(firstLiteral,this);
		// The pos<body.size() check stops the scan from reading past the end.
		while( pos<body.size() && (pos=findPosNextNormalLiteral(body, pos))!=-1 ){
			Literal literal = body.get(pos-1);
			partialJoin.estimateJoinAndUpdateCounters(literal,this);
		}
		
		return partialJoin;
	}
	
	
	
	private Conjunction reorderBody(Conjunction body) {
		// Orders literals by descending total tuples; Collections.sort is stable, so equal counts
		// keep their order.
		Comparator<Literal> comp = new Comparator<Literal>() {

			@Override
			public int compare(Literal o1, Literal o2) {
				if(getAllTuples(o1.getName()).intValue()==getAllTuples(o2.getName()).intValue())
					return 0;
				if(getAllTuples(o1.getName())>getAllTuples(o2.getName()))
					return -1;
				else
						return 1;
			}
		};
		Collections.sort(body, comp);
		return body;
	}

	/**
	 * For each predicate, stores its fact count and the distinct strings per position; the
	 * positions follow the first atom's arity. Facts p(a,b) and p(a,c) give a count of 2,
	 * selectivity [1,2], and add a, b, c to the universe.
	 */
	private void init() {
		for(String pred: facts.keySet()){
			HashSet<NormalAtom> inst = facts.get(pred);
			int size=inst.size();
			trueTuples.put(pred, size);
			numberOfFacts+=size;
			if(size>0){
				ArrayList<HashSet<String>> setsVal = new ArrayList<HashSet<String>>();
				for(NormalAtom atom:inst){
					if(setsVal.size()==0){
						for(int p=0;p<atom.arity();p++){
							setsVal.add(new HashSet<String>());
						}
					}
					for(int i=0;i<atom.arity();i++){
						String termAsString=atom.getAttributeAt(i).toString();
						setsVal.get(i).add(termAsString);
						universeSet.add(termAsString);
					}
				}
				int[] sels = new int[setsVal.size()];
				for(int i=0;i<setsVal.size();i++){
					sels[i]=setsVal.get(i).size();	
				}
				trueSelectivity.put(pred, sels);
			}else{
				trueSelectivity.put(pred, new int[0]);
			}
		}
		// Nulling the fact store makes evaluateProgram a one-time step.
		facts = null;
		universe=universeSet.size();
		universeSet=null;
	}

	
	private int rules=0;
	
	/**
	 * Sum of estimated true and undefined tuples over every predicate.
	 */
	private int atoms=0;
	
	private int numberOfFacts=0;
	
	private int numberOfDisjunctiveFacts=0;
	
	private int unary=0;
	
	private int binary=0;
	
	private int ternary=0;
	
	private int horn = 0;
	
	private int disjunctive=0;
	
	private int normal=0;
	
	private int numberOfConstraints =0; 
	
	
	
	
	public int getNumberOfRules(){
		return rules;
	}

	public int getNumberOfAtoms(){
		return atoms;
	}

	
	public double ratioAR(int exp){
		// With no rules the division gives Infinity, or NaN when there are no atoms either.
		double ratio = ((double)getNumberOfAtoms())/getNumberOfRules();
		return Math.pow(ratio,exp);
	}
	
	public double ratioRA(int exp){
		double ratio = ((double)getNumberOfRules())/getNumberOfAtoms();
		return Math.pow(ratio,exp);
	}
	
	public double ratioAR(){
		return ratioAR(1);
	}
	
	public double ratioRA(){
		return ratioRA(1);
	}
	
	public int getNumberOfFacts(){
		return numberOfFacts;
	}
	
	public int getNumberOfDisjFacts(){
		return numberOfDisjunctiveFacts;
	}
	
	public int getUnary(){
		return unary;
	}
	
	public int getBinary(){
		return binary;
	}
	
	public int getTernary(){
		return ternary;
	}
	
	
	public int getNumberOfHornRules(){
		return horn;
	}

	public int getNumberOfDisjunctiveRules(){
		return disjunctive;
	}
	
	public int getNumberOfNormalRules(){
		return normal;
	}

	public int getNumberOfConstraints(){
		return numberOfConstraints;
	}
	
	 /**
	  * Facts are kept per predicate in a set, so atoms equal under NormalAtom's equals count once;
	  * constraints are kept apart; other rules are indexed under each head predicate and enter the
	  * dependency graph.
	  */
	 public void addRule(Rule rule) {
		 if(rule.isFact()){
			 NormalAtom atom =(NormalAtom) rule.getHead().get(0);
			 HashSet<NormalAtom> hashSet = facts.get(atom.getName());
			 if(hashSet==null){
				 hashSet=new HashSet<NormalAtom>();
				 facts.put(atom.getName(), hashSet);
			 }
			 hashSet.add(atom);		 
		 }else if(rule.isConstraint()){
			 constraints.add(rule);
		 }else{
			 for(Atom a: rule.getHead()){
				 String predName = a.getName();
				 HashSet<Rule> rulesWithA = predicate2Head.get(predName);
				 if(rulesWithA==null){
					 rulesWithA=new HashSet<Rule>();
					 predicate2Head.put(predName, rulesWithA);
				 }
				 rulesWithA.add(rule);
			 }
			 //dependency graph
			 dg.addRule(rule);
		 }
	 }

	public int getNumberOfRecursiveCalls() {
		return NumberOfRecursiveCalls;
	}

	public void setNumberOfRecursiveCalls(int numberOfRecursiveCalls) {
		// Values below 2 leave only the final pass over recursive rules.
		NumberOfRecursiveCalls = numberOfRecursiveCalls;
	}
	
}
