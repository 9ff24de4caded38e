package org.fennolor.other.core.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.math.RandomUtils;

/**
 * 
 * 随机数工具，本类的随机数均由伪随机数生成器产生，所以不适合随机安全性要求较高的场合。
 * 
 */
public class OTHERRandomUtils {

	/**
	 * Hour window used by the smart date methods; these are shared static fields, so the setters
	 * change the window for every caller.
	 */
	private static int DAY_START_HOUR = 7;
	
	private static int DAY_END_HOUR = 22;
	
	/**
	 * 获得随机双精度序列
	 * 
	 * @param size 序列长度
	 * @param basis 附加量的底数，即附加量属于区间~(basis, basis+1)
	 * @return <code>double[]</code>
	 */
	public static double[] randomArray(int size, double basis) {
		// size 0 or negative gives an empty array; each item lies in [basis, basis + 1).
		if (size <= 0) {
			return new double[0];
		}
		Random generator = new Random();
		double[] fv = new double[size];
		for (int i = 0; i < size; i++) {
			fv[i] = basis + generator.nextDouble();
		}
		return fv;
	}
	
	/**
	 * 获得随机长整型序列
	 * 
	 * @param size 序列长度
	 * @param basis 附加量的底数，每项为basis加上任意随机长整型值（可为负）
	 * @return <code>long[]</code>
	 */
	public static long[] randomArray(int size, long basis) {
		if (size <= 0) {
			return new long[0];
		}
		Random generator = new Random();
		long[] fv = new long[size];
		for (int i = 0; i < size; i++) {
			// Adding basis to a full-range random long wraps around, so items span the whole long
			// range.
			fv[i] = basis + generator.nextLong();
		}
		return fv;
	}
	
	/**
	 * 获得随机整型序列
	 * 
	 * @param size 序列长度
	 * @param basis 附加量的底数，每项为basis加上任意随机整型值（可为负）
	 * @return <code>int[]</code>
	 */
	public static int[] randomArray(int size, int basis) {
		if (size <= 0) {
			return new int[0];
		}
		Random generator = new Random();
		int[] fv = new int[size];
		for (int i = 0; i < size; i++) {
			fv[i] = basis + generator.nextInt();
		}
		return fv;
	}
	
	/**
	 * 获得随机浮点数数序列
	 * 
	 * @param size 序列长度
	 * @param basis 附加量的底数，即附加量属于区间~(basis, basis+1)
	 * @return <code>float[]</code>
	 */
	public static float[] randomArray(int size, float basis) {
		if (size <= 0) {
			return new float[0];
		}
		Random generator = new Random();
		float[] fv = new float[size];
		for (int i = 0; i < size; i++) {
			fv[i] = basis + generator.nextFloat();
		}
		return fv;
	}

	/**
	 * 设置日限，即{@link #randomSmartDate(Date, Date) smart random date}的小时数不会晚于<code>end</code>
	 * 
	 * @param dAY_END_HOUR 结束小时，按24取模
	 */
	public static void setDAY_END_HOUR(int dAY_END_HOUR) {
		// Java's % keeps the sign, so the stored value lies in -23..23; 25 becomes 1.
		DAY_END_HOUR = dAY_END_HOUR % 24;
	}

	/**
	 * 设置日始，即{@link #randomSmartDate(Date, Date) smart random date}的小时数不会早于<code>start</code>
	 * 
	 * @param dAY_START_HOUR 开始小时，按24取模
	 */
	public static void setDAY_START_HOUR(int dAY_START_HOUR) {
		DAY_START_HOUR = dAY_START_HOUR % 24;
	}

	/**
	 * 随机生成区间[start, end]内均匀分布的随机时间，
	 * 如果<code>start</code>位于<code>end</code>之后，则区间[end, start]内均匀分布
	 * 
	 * @param start <code>java.util.Date</code>
	 * @param end <code>java.util.Date</code>
	 * @return <code>Date</code>
	 */
	public static Date randomDate(Date start, Date end) {
		if (!start.after(end)) {
			long tdiff = end.getTime() - start.getTime();
			// Math.random() is below 1, so the offset is below tdiff: dates 1000 ms apart give an
			// offset of 0..999 ms.
			return new Date(start.getTime() + Double.valueOf(tdiff * Math.random()).longValue());
		}
		return randomDate(end, start);
	}

	/**
	 * 随机生成区间[start, start+<code>tdiff</code>]内均匀分布的随机时间
	 * 
	 * @param start <code>java.util.Date</code>
	 * @param tdiff <code>long</code>
	 * @return <code>Date</code>
	 */
	public static Date randomDate(Date start, long tdiff) {
		// A negative tdiff yields a date before start.
		return new Date(start.getTime() + Double.valueOf(tdiff * Math.random()).longValue());
	}

	/**
	 * 当<code>java.util.Date#getHours()</code>小于{@link #DAY_START_HOUR}或大于{@link #DAY_END_HOUR}时，
	 * 将小时数随机调整到区间[{@link #DAY_START_HOUR},{@link #DAY_END_HOUR})内并保持日期不变
	 * @param random 待调整的日期
	 * @return <code>Date</code>
	 */
	private static Date processRandomSmartDate(Date random) {
		// Changes the passed Date in place; minutes and seconds stay. With the defaults 7 and 22
		// the new hour is 7 + floor(15 * r), i.e. 7..21, while an hour of 22 is left as is.
		if (random.getHours() < DAY_START_HOUR || random.getHours() > DAY_END_HOUR)
			random.setHours(
					DAY_START_HOUR + Double.valueOf((DAY_END_HOUR - DAY_START_HOUR) * Math.random()).intValue());
		return random;
	}

	/**
	 * 随机生成区间[start, end]内的日期，并结合全局变量{@link #DAY_START_HOUR}和{@link #DAY_END_HOUR}
	 * 调整小时数，避免落在深夜
	 * 
	 * @param start <code>Date</code>
	 * @param end <code>Date</code>
	 * @return <code>Date</code>
	 */
	public static Date randomSmartDate(Date start, Date end) {
		// randomDate returns a new Date, so the caller's dates are not modified.
		Date randomDate = randomDate(start, end);
		return processRandomSmartDate(randomDate);
	}

	/**
	 * {@link #randomSmartDate(Date, Date)}的超简化版
	 * 
	 * @param start <code>Date</code>
	 * @param tdiff <code>long</code>
	 * @return <code>Date</code>
	 */
	public static Date randomSmartDate(Date start, long tdiff) {
		Date randomDate = randomDate(start, tdiff);
		return processRandomSmartDate(randomDate);
	}

	/**
	 * 随机生成位于[bottom, upper]内的正态随机数序列，超出区间的值将被丢弃并重新生成。
	 * 当区间相对于正态分布过小时，生成可能需要很长时间。
	 * 
	 * @param mean <code>double</code>正态期望
	 * @param sigma <code>double</code>正态伴随支持量
	 * @param size <code>int</code>序列长度
	 * @param upper <code>double</code>随机数上限
	 * @param bottom <code>double</code>随机数下限
	 * @return <code>double[]</code>
	 */
	public static double[] randomNormalSequense(double mean, double sigma, int size, double upper, double bottom) {
		if (size < 0) {
			throw new IllegalArgumentException("error argument");
		}
		// Reversed bounds are swapped, so the range is always [bottom, upper].
		if (upper < bottom) {
			return randomNormalSequense(mean, sigma, size, bottom, upper);
		}
		double[] out = new double[size];
		if (size == 0) {
			return out;
		}
		int count = 0;
		double random;
		// Rejection sampling: loops until size draws fall in range; if none can, such as sigma 0
		// with mean outside, it never returns.
		while (count < size) {
			random = randomNormal(mean, sigma);
			if (random >= bottom && random <= upper) {
				out[count++] = random;
			}
		}
		return out;
	}
	
	/**
	 * 产生标准正态随机数
	 * 
	 * @return <code>double</code>
	 */
	public static double randomNormal() {
		return randomNormal(0, 1.0);
	}

	/**
	 * 随机生成一个正态随机数
	 * 
	 * @param mean <code>double</code>正态期望
	 * @param sigma <code>double</code>正态伴随支持量
	 * @param upper <code>double</code>随机数上限
	 * @param bottom <code>double</code>随机数下限
	 * @return <code>double</code>
	 */
	public static double randomNormal(double mean, double sigma, double upper, double bottom) {
		if (upper < bottom) {
			return randomNormal(mean, sigma, bottom, upper);
		}
		// Box-Muller transform: a uniform angle and a log-based radius give one normal value,
		// scaled by sigma and shifted by mean.
		double random = Math.sin(2 * Math.PI * Math.random()) * Math.sqrt(-2 * Math.log(Math.random())) * sigma + mean;
		if (random >= bottom && random <= upper) {
			return random;
		}
		// Each out-of-range draw retries by recursion, so stack depth grows with the rejection
		// count.
		return randomNormal(mean, sigma, upper, bottom);
	}
	
	/**
	 * 加强版随机红包算法：算法将杜绝负数产生的可能（由于{@link #randomNormal(double, double) randomNormal}生成可能会超界），
	 * 保证每次随机生成的金额不小于1，并较为均衡
	 * 
	 * @param money <code>BigDecimal</code>
	 * @param size <code>int</code>
	 * @return <code>BigDecimal[]</code>
	 */
	public static BigDecimal[] redPacket(BigDecimal money, int size){
		// Works in whole units: fractions of money are dropped. size 0 is rejected; size 1 returns
		// money itself, fraction included.
		if (money.intValue() < size || size == 0){
			throw new IllegalArgumentException("money is less than size");
		}
		if (size == 1){
			return new BigDecimal[]{money};
		}
		BigDecimal[] output = new BigDecimal[size];
		// One unit is reserved for each share up front, so every share is at least 1 and the
		// shares sum to money.longValue(). E.g. money 10, size 3 leaves 7 to spread.
		long moneyLeft = money.longValue() - size;
		for (int i=0;i<size-1;i++) {
			long mean = moneyLeft/(size - i);
			// sigma is 61.8% of mean in integer math, so a mean of 1 gives sigma 0 and the draw
			// equals the mean.
			long sigma = mean * 618 /1000;
			long noiseValue = Math.round(randomNormal(mean, sigma));
			// Clamping to [0, moneyLeft] keeps later shares from going negative.
			if (noiseValue < 0)
				noiseValue = 0;
			if (noiseValue > moneyLeft)
				noiseValue = moneyLeft;
			moneyLeft -= noiseValue;
			output[i] = new BigDecimal(noiseValue + 1);
		}
		// The last share takes whatever is left plus its reserved unit.
		output[size-1] = new BigDecimal(moneyLeft+1);
		return output;
	}

	/**
	 * 随机生成一个正态随机数，没有上下限
	 * 
	 * @param mean <code>double</code>正态期望
	 * @param sigma <code>double</code>正态伴随支持量
	 * @return <code>double</code>
	 */
	public static double randomNormal(double mean, double sigma) {
		return Math.sin(2 * Math.PI * Math.random()) * Math.sqrt(-2 * Math.log(Math.random())) * sigma + mean;
	}	

	/**
	 * 随机生成正态随机数序列，没有上下限
	 * 
	 * @param mean <code>double</code>正态期望
	 * @param sigma <code>double</code>正态伴随支持量
	 * @param size <code>int</code>序列长度
	 * @return <code>double[]</code>
	 */
	public static double[] randomNormalSequense(double mean, double sigma, int size) {
		if (size < 0) {
			throw new IllegalArgumentException("error argument");
		}
		double[] out = new double[size];
		if (size == 0) {
			return out;
		}
		for (int i = 0; i < size; i++)
			out[i] = randomNormal(mean, sigma);
		return out;
	}
	
	/**
	 * 从输入列表中随机抽取有限项作为返回列表
	 * 
	 * @param <Tp>
	 * @param cll <code>List&lt;Tp&gt;</code>
	 * @param length <code>int</code>
	 * @return <code>List&lt;Tp&gt;</code>
	 */
	public static <Tp> List<Tp> randomSublistFromList(List<Tp> cll, int length){
		// Returns the input list itself, not a copy, when length reaches its size; length 0 or
		// negative gives an empty list. Picks are distinct indices, and the result follows HashSet
		// iteration order, not draw order.
		if (length >= cll.size()){
			return cll;
		}
		Set<Integer> sint = new HashSet<Integer>();
		while (sint.size() < length){
			sint.add(RandomUtils.nextInt(cll.size()));
		}
		List<Tp> sub = new ArrayList<Tp>();
		for (Integer is : sint){
			sub.add(cll.get(is));
		}
		return sub;
	}
	
	/**
	 * 从列表中随机取出一项，列表为null或为空时返回null
	 * 
	 * @param cll <code>List&lt;Tp&gt;</code>
	 * @return <code>Tp</code> the item of list
	 */
	public static <Tp> Tp randomItemFromList(List<Tp> cll){
		if (cll == null || cll.isEmpty()){
			return null;
		}
		return cll.get(RandomUtils.nextInt(cll.size()));
	}
	
	/**
	 * 通过约定的<code>pattern</code>随机生成匹配项数值<br>
	 * <li>非'%'开头的字符将被直接传递</li><br>
	 * <li>以字符'd'为<code>pattern</code>的单元项将会在[0, <code>Integer.MAX_VALUE</code>]区间内随机生成对应整型值</li><br>
	 * <li>以字符'l'为<code>pattern</code>的单元项将会在[0, <code>Long.MAX_VALUE</code>]区间内随机生成对应长整型值</li><br>
	 * <li>以字符's'为<code>pattern</code>的单元项将会在字母表[a-z][A-Z]内随机生成一个随机串（目前长度小于10个字母）以输出</li><br>
	 * <li>以字符串%n加格式字符为<code>pattern</code>的单元项将会被长度为n的随机串所填充：'d'和'l'为数字，
	 * 's'的填充字符串将会通过<code>org.apache.commons.lang.RandomStringUtils.randomAlphanumeric</code>产生</li><br>
	 * 
	 * 例如：将pattern串以"%d%s%10s"作为输出，即可能输出"344574dksjsi"这种意料之外的串<br>
	 * <ul>
	 * <li><code>%d</code>将会被<code>RandomUtils.nextInt()</code>所填充</li><br>
	 * <li><code>%10s</code>将会被<code>RandomStringUtils.randomAlphanumeric(10)</code>所填充</li><br>
	 * </ul>
	 * 
	 * @param pattern <code>String</code>
	 * @return <code>String</code>
	 */
	public static String randomPatternString(String pattern){
		OTHERStringBuilder sb = new OTHERStringBuilder();
		char[] carr = pattern.toCharArray();
		for (int i=0;i<carr.length;i++){
			switch (carr[i]){
			case '%':
				int j = i + 1;
				// Skips the width characters after '%'; j then points at the type character.
				while (j<carr.length && ((carr[j] >= '0' && carr[j] <= '9') || carr[j] == ':')){
					j++;
				};
				// A pattern ending in '%' or in a width with no type character is rejected.
				if (j == carr.length){
					throw new IllegalArgumentException("invalid pattern : " + pattern);
				}
				switch (carr[j]){
				case 'd':
					if (j == i+1){						
						sb.append(Math.abs(RandomUtils.nextInt()));
						break;
					}
					// With a width, 'd' and 'l' both give exactly that many digits; "%3d" yields
					// e.g. "042", leading zeros kept.
					sb.append(RandomStringUtils.randomNumeric(
							Integer.valueOf(pattern.substring(i+1, j))));
					break;
				case 's':
					if (j == i+1){
						sb.append(RandomStringUtils.randomAlphabetic(
								RandomUtils.nextInt(10)));
						break;
					}
					sb.append(RandomStringUtils.randomAlphanumeric(
							Integer.valueOf(pattern.substring(i+1, j))));
					break;
				case 'l':
					if (j == i+1){						
						sb.append(Math.abs(RandomUtils.nextLong()));
						break;
					}
					sb.append(RandomStringUtils.randomNumeric(
							Integer.valueOf(pattern.substring(i+1, j))));
					break;
				default:
						throw new IllegalArgumentException("invalid pattern : " + pattern);
				}
				// Moves i to the type character so the loop's i++ resumes after it: "%3d-x" gives
				// three digits then "-x".
				i=j;
				break;
			default:
				sb.append(carr[i]);
				break;
			}
		}		
		return sb.toString();
	}
}
