/*
 * Loads three phrase lists from raw text resources into static lists and hands back a random
 * phrase of the asked kind. An instance's fillArs must run before the static getCast, which reads
 * the same shared lists.
 */
package talking.gwwandroid.rob;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class getfc {

	/**
	 * Static, so lists filled through any instance are the ones getCast reads.
	 */
	static ArrayList<String> posArr = new ArrayList<String>();
	static ArrayList<String> neutArr = new ArrayList<String>();
	static ArrayList<String> negArr = new ArrayList<String>();
	
	public static String getCast(int kind) {
		Random random = new Random();
		
		// A positive phrase is drawn first whatever the kind, so posArr must be non-empty even for
		// kinds 1 and 2; nextInt throws on a size of zero.
		String phrase = posArr.get(random.nextInt(posArr.size()));
		// Kind 1 picks neutral and 2 negative; any other value, say 0 or 7, keeps the positive
		// pick.
		if(kind == 1)
			phrase = neutArr.get(random.nextInt(neutArr.size()));
		if(kind == 2)
			phrase = negArr.get(random.nextInt(negArr.size()));
		
		return phrase;
	}

	
	/**
	 * Appends to the static lists without clearing them, so each extra call adds every line again.
	 * Lines are decoded as CP1251, and an IOException quietly ends a list with the lines read so
	 * far.
	 */
	public void fillArs(Context _context) {
		InputStream inputStream = _context.getResources().openRawResource(R.raw.rus_pos);

		String string;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "CP1251"));
			while ((string = reader.readLine()) != null) {
				posArr.add(string);
			}
			reader.close();
		} catch (IOException e) {
		}		
		
		inputStream = _context.getResources().openRawResource(R.raw.rus_neutral);

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "CP1251"));
			while ((string = reader.readLine()) != null) {
				neutArr.add(string);
			}
			reader.close();
		} catch (IOException e) {

		}
		
		inputStream = _context.getResources().openRawResource(R.raw.rus_negative);

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "CP1251"));
			while ((string = reader.readLine()) != null) {
				negArr.add(string);
			}
			reader.close();
		} catch (IOException e) {

		}		

	}
}
