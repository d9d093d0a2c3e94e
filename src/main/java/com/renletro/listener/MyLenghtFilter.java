/*
 * Caps text-field input at a byte count measured in GBK encoding. The filter works out how many
 * bytes the edited text would have left, then accepts the inserted text, cuts it short or rejects
 * it.
 */
package com.renletro.listener;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

public class MyLenghtFilter implements InputFilter {
	private int limitBytes;
	private int keep;

	/**
	 * @param n GBK编码下允许的最大字节数
	 */
	public MyLenghtFilter(int n) {
		this.limitBytes = n;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence ret = null;
		// GBK编码下英文字符为1个字节，中文字符为2个字节，先计算剩余可用的字节数
		if (limitBytes > 0) {
			try {
				// Free bytes are the limit minus the GBK size of the current text. The dend -
				// dstart characters being replaced are then added back, counted as one byte each.
				keep = limitBytes - (dest.toString().getBytes("GBK").length - (dend - dstart));
				if (keep <= 0) {
					ret = "";
				} else if (keep < source.subSequence(start, end).toString().getBytes("GBK").length) {
					// Takes characters from start while their bytes still fit in keep.
					int i = start;
					// This runs only when the source needs more bytes than keep, so keep must drop
					// below zero before i reaches end. Example: keep 3 and source "a中文". After 'a'
					// keep is 2 and i is 1. After '中' keep is 0 and i is 2. '文' makes keep -2, so
					// the result is "a中".
					while ((keep -= source.subSequence(i, i + 1).toString().getBytes("GBK").length) >= 0) {
						i++;
					}
					ret = source.subSequence(start, i);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Null tells the framework to use the source unchanged. That happens when limitBytes is
		// not positive, when the insertion fits, or when the encoding throws.
		return ret;
	}
}
