/**
 * Integer fixed-point math with 12 fraction bits, so 4096 stands for 1.0. fixedMul and fixedDiv
 * work on magnitudes: they strip the signs, shift both operands right until they fit below 1 <<
 * (31 - bits), compute, shift back and restore the sign. fixedSqrt, sine, cosine and atan2 are
 * built on these two, and atan2 returns whole degrees rather than fixed-point values.
 */
public abstract class FixedMath {
	private static int fractionBits = 12;
	private static int one = 1 << fractionBits;
	private static int fractionMask = one - 1;
	private static int zero = 0;

	private static int max(int a, int b) {
		return a >= b ? a : b;
	}

	private static int fixedMul(int a, int b) {
		int negate = 0;
		int bits = fractionBits, mask = fractionMask;
		// An operand with no fraction bits is a whole number, so a plain multiply is enough: 2.0
		// (8192) times 1.5 (6144) gives 2 * 6144 = 12288, which is 3.0.
		if ((a & mask) == 0)
			return (a >> bits) * b;
		else if ((b & mask) == 0)
			return a * (b >> bits);

		if (a < 0 && b > 0 || a > 0 && b < 0)
			negate = 1;

		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;

		// Precedence makes this 1 << (31 - bits), which is 524288 at first; each halving drops one
		// fraction bit, and the final left shift restores the scale.
		while (max(a, b) >= 1 << 31 - bits) {
			a >>= 1;
			b >>= 1;
			mask >>= 1;
			bits--;
		}

		int ah = a >> bits;
		int al = a & mask;
		int bh = b >> bits;
		int bl = b & mask;
		int H = ah * bh;
		int mid1 = (al * bl) >> bits;
		int mid2 = ((a & ~mask) * bl) >> bits;
		int mid3 = (al * (b & ~mask)) >> bits;

		int result = (H << bits) + mid1 + mid2 + mid3;
		result <<= fractionBits - bits;
		if (result < 0)
			throw new ArithmeticException("Overflow");
		if (negate != 0)
			result = -result;
		return result;
	}

	private static int fixedDiv(int a, int b) {
		int negate = 0;
		int result = 0;

		try {
			int bits = fractionBits;
			// A zero divisor falls into the whole-number branch, throws inside the try, and the
			// catch leaves result at 0, so dividing by zero returns 0.
			if (b == one)
				return a;

			if ((b & fractionMask) == 0)
				return a / (b >> bits);

			if (a < 0 && b > 0 || a > 0 && b < 0)
				negate = 1;

			if (a < 0)
				a = -a;
			if (b < 0)
				b = -b;

			while (max(a, b) >= 1 << 31 - bits) {
				a >>= 1;
				b >>= 1;
				bits--;
			}
			a <<= bits;

			result = a / b;
			result <<= fractionBits - bits;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (negate != 0)
			result = -result;
		return result;
	}

	private static int fixedSqrt(int a) {
		int iterationLimit = 16;

		int iter = a, result = (iter + one) >> 1;
		if (iter < 0)
			throw new ArithmeticException("Bad Input");
		if (iter == 0)
			return 0;

		for (int i = 0; i < iterationLimit; i++) {
			result += fixedDiv(iter, result);
			result >>= 1;
		}
		if (result < 0)
			throw new ArithmeticException("Overflow");
		return result;
	}

	private static int piFixed = 12868;
	private static int coefficients[] = { one, 11134, 30266, 82270, 223636 };
	private static int piValue = piFixed;

	public static int sine(int degree) {
		// Multiplies the input by fixedDiv(180 << 12, piValue), folds the result into [0, 360) and
		// then into [-90, 90], so the odd polynomial in p = offset / 90 only sees -1.0..1.0; an
		// offset of 90 gives p = 4096, and the polynomial then yields exactly 4096.
		int radians = fixedMul(degree, fixedDiv(180 << fractionBits, piValue));
		int normAngle = radians % (360 << fractionBits);
		if (normAngle < 0)
			normAngle += (360 << fractionBits);
		int offset = normAngle;

		if (normAngle >= (90 << fractionBits)
				&& normAngle < (270 << fractionBits)) {
			offset = (180 << fractionBits) - normAngle;
		} else if (normAngle >= (270 << fractionBits)
				&& normAngle < (360 << fractionBits)) {
			offset = normAngle - (360 << fractionBits);
		}
		int p = offset / 90;
		int p2 = fixedMul(p, p);
		return fixedMul(fixedMul(fixedMul(fixedMul(-18, p2) + 326, p2) - 2646,
				p2) + 6434, p);
	}

	public static int cosine(int a) {
		return sine(piValue / 2 - a);
	}

	/**
	 * Bit-by-bit square root that tests candidate bits from bit 62 down, two bit positions per
	 * pass; a negative val fails every test and yields 0.
	 */
	public static long integerSqrt(long val) {
		long result, tmp, mask;
		result = 0;
		tmp = val;
		mask = 1;
		mask = mask << 62;
		while (mask > 0) {
			if (val >= result + mask) {
				val -= result + mask;
				tmp = result >> 1;
				result = tmp + mask;
			} else
				result >>= 1;
			mask >>= 2;
		}
		return result;
	}

	public static int atan2(int y, int x) {
		if (y == 0 && x == 0)
			return 0;
		if (x == 0 && y > 0)
			return 270;
		if (x == 0 && y < 0)
			return 90;
		if (y == 0 && x > 0)
			return 0;
		if (y == 0 && x < 0)
			return 180;

		int div = fixedDiv(y, x);
		int d2 = fixedMul(div, div);
		d2 = fixedSqrt(one + d2);
		int quo = fixedDiv(div, d2);
		if ((quo < 0 ? -quo : quo) > one)
			throw new ArithmeticException("Bad Input");
		boolean negate = quo < 0;

		if (quo < 0)
			quo = -quo;
		int x2 = quo;
		int r = fixedMul(fixedMul(fixedMul(fixedMul(35, x2) - 146, x2) + 347,
				x2) - 877, x2) + 6434;
		r = piValue / 2 - fixedMul(fixedSqrt(one - x2), r);
		if (negate)
			r = -r;
		// Scales r by 360 / (2 * piValue) into whole degrees; the angles run with y pointing down,
		// as the axis cases above show with 270 for positive y.
		r = 360 * r / 25736;

		if (y < 0 && x > 0)
			return -r;
		if (y < 0 && x < 0)
			return 180 - r;
		if (y > 0 && x < 0)
			return 180 - r;
		if (y > 0 && x > 0)
			return -r;
		return r;
	}
}
