/**
 * Lists four constants, NO, SIMPLE, ACCURATE and HCFCHECK, carrying no fields or behaviour.
 */
enum DGTYPE {
	NO,
	SIMPLE,
	ACCURATE,
	HCFCHECK
}
