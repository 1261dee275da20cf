/*
 * Holds integer resource identifiers as static fields in three groups: an upper-case series from A
 * to Z, a lower-case series from a to z, and a zero-suffixed lower-case series from A0 to U0. No
 * code here reads or writes them, so callers reach each field directly through the class.
 */
package app.res;

/**
 * Being abstract, the class cannot be instantiated, so its fields are used only through static
 * access such as ResourceIds.resIdUpperA.
 */
public abstract class ResourceIds {
	/**
	 * The fields are not final, so they are not compile-time constants: they cannot serve as
	 * switch case labels, each read fetches the current value, and any code can reassign one. The
	 * upper-case values go up by one per letter, from this field to resIdUpperZ.
	 */
	public static int resIdUpperA = 2131231123;

	/**
	 * The lower-case series sits numerically below the upper-case one, since resIdLowerZ is still
	 * one less than resIdUpperA.
	 */
	public static int resIdLowerA = 2131231096;

	public static int resIdUpperB = 2131231124;

	public static int resIdLowerB = 2131231097;

	public static int resIdUpperC = 2131231125;

	public static int resIdLowerC = 2131231098;

	public static int resIdUpperD = 2131231126;

	public static int resIdLowerD = 2131231099;

	public static int resIdUpperE = 2131231127;

	public static int resIdLowerE = 2131231100;

	public static int resIdUpperF = 2131231128;

	public static int resIdLowerF = 2131231101;

	public static int resIdUpperG = 2131231129;

	public static int resIdLowerG = 2131231102;

	public static int resIdUpperH = 2131231130;

	public static int resIdLowerH = 2131231104;

	public static int resIdUpperI = 2131231131;

	public static int resIdLowerI = 2131231105;

	public static int resIdUpperJ = 2131231132;

	public static int resIdLowerJ = 2131231106;

	public static int resIdUpperK = 2131231133;

	public static int resIdLowerK = 2131231107;

	public static int resIdUpperL = 2131231134;

	public static int resIdLowerL = 2131231108;

	public static int resIdUpperM = 2131231135;

	public static int resIdLowerM = 2131231109;

	public static int resIdUpperN = 2131231136;

	public static int resIdLowerN = 2131231110;

	public static int resIdUpperO = 2131231137;

	public static int resIdLowerO = 2131231111;

	public static int resIdUpperP = 2131231138;

	public static int resIdLowerP = 2131231112;

	public static int resIdUpperQ = 2131231139;

	public static int resIdLowerQ = 2131231113;

	public static int resIdUpperR = 2131231140;

	public static int resIdLowerR = 2131231114;

	public static int resIdUpperS = 2131231141;

	public static int resIdLowerS = 2131231115;

	public static int resIdUpperT = 2131231142;

	public static int resIdLowerT = 2131231116;

	public static int resIdUpperU = 2131231143;

	public static int resIdLowerU = 2131231117;

	public static int resIdUpperV = 2131231144;

	public static int resIdLowerV = 2131231118;

	public static int resIdUpperW = 2131231145;

	public static int resIdLowerW = 2131231119;

	public static int resIdUpperX = 2131231146;

	public static int resIdLowerX = 2131231120;

	public static int resIdUpperY = 2131231147;

	public static int resIdLowerY = 2131231121;

	public static int resIdUpperZ = 2131231148;

	public static int resIdLowerZ = 2131231122;

	/**
	 * The zero-suffixed series starts one above resIdUpperZ and goes up by one per letter, so A0
	 * plus twenty gives resIdLowerU0.
	 */
	public static int resIdLowerA0 = 2131231149;

	public static int resIdLowerB0 = 2131231150;

	public static int resIdLowerC0 = 2131231151;

	public static int resIdLowerD0 = 2131231152;

	public static int resIdLowerE0 = 2131231153;

	public static int resIdLowerF0 = 2131231154;

	public static int resIdLowerG0 = 2131231155;

	public static int resIdLowerH0 = 2131231156;

	public static int resIdLowerI0 = 2131231157;

	public static int resIdLowerJ0 = 2131231158;

	public static int resIdLowerK0 = 2131231159;

	public static int resIdLowerL0 = 2131231160;

	public static int resIdLowerM0 = 2131231161;

	public static int resIdLowerN0 = 2131231162;

	public static int resIdLowerO0 = 2131231163;

	public static int resIdLowerP0 = 2131231164;

	public static int resIdLowerQ0 = 2131231165;

	public static int resIdLowerR0 = 2131231166;

	public static int resIdLowerS0 = 2131231167;

	public static int resIdLowerT0 = 2131231168;

	/**
	 * This is the last field of the class, and nothing here checks that the values stay distinct,
	 * so any added field must be given an unused number by hand.
	 */
	public static int resIdLowerU0 = 2131231169;
}
