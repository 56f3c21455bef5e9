package jp.dorlavel.driver.serial;

/**
 * Package-private, so only jp.dorlavel.driver.serial code can use these chip types.
 */
enum FTDICHIPTYPE {
	FT232RL,
	FT2232C,
	FT232H,
	FT2232D,
	FT2232HL,
	FT4232HL,
	FT230X,
}
