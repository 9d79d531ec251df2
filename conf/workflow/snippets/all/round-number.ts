/**
 * @title Round a number
 * @tags number, round, NumericUtil
 * Rounds half up to 2 decimal places (NumericUtil.roundUp / roundDown round the other ways).
 */
NumericUtil.round(10.0 / 3, 2)
