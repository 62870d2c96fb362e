/*
 * Decides whether a string looks like a word using bit tables loaded from a stream, without
 * holding a word list. The constructor reads the grid size, an alphabet, four tables over letter
 * pairs and four over letter triples, each set interleaved byte by byte, and a set of hash bitmaps
 * each with its own size and seed. isWord accepts a string only if every table bit it checks is
 * set; pairs and triples are numbered through the game's indexOfLetter, so the tables depend on
 * that letter order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class WordChecker {
	private Spelltris  game;
	private byte       startBits[],
					   endBits[],
					   startTriBits[],
					   endTriBits[],
					   pairBits[],
					   midBits[],
					   tripleBits[],
					   midTriBits[],
					   hashBits[][];
	private int        hashSizes[],
					   gridSize,
					   hashSeeds[];
	private char       alphabet[];

	public WordChecker(Spelltris game, InputStream stream) {
		try {
			this.game = game;
			DataInputStream reader = new DataInputStream(stream);

			gridSize = reader.readInt();
			reader.readChar();

			alphabet = new char[reader.readInt()];
			for (int i = 0; i < alphabet.length; i++) {
				alphabet[i] = reader.readChar();
			}

			// One bit per letter pair, rounded up to whole bytes; e.g. gridSize 26 gives 676 bits
			// in 85 bytes, and 17576 bits in 2197 bytes for triples.
			midBits = new byte[(gridSize*gridSize + 7) >> 3];
			startBits = new byte[midBits.length];
			endBits = new byte[midBits.length];
			pairBits = new byte[midBits.length];
			// The four pair tables are interleaved in the stream, one byte of each in turn.
			for (int i = 0; i < midBits.length; i++) {
				midBits[i] = reader.readByte();
				startBits[i] = reader.readByte();
				endBits[i] = reader.readByte();
				pairBits[i] = reader.readByte();
			}

			midTriBits = new byte[(gridSize*gridSize*gridSize + 7) >> 3];
			startTriBits = new byte[midTriBits.length];
			endTriBits = new byte[midTriBits.length];
			tripleBits = new byte[midTriBits.length];
			for (int i = 0; i < midTriBits.length; i++) {
				midTriBits[i] = reader.readByte();
				startTriBits[i] = reader.readByte();
				endTriBits[i] = reader.readByte();
				tripleBits[i] = reader.readByte();
			}

			hashBits = new byte[reader.readInt()][];
			hashSizes = new int[hashBits.length];
			hashSeeds = new int[hashBits.length];
			for (int i = 0; i < hashBits.length; i++) {
				hashSizes[i] = reader.readInt();
				hashSeeds[i] = reader.readInt();
				// Each hash bitmap holds hashSizes[i] bits, rounded up to whole bytes.
				hashBits[i] = new byte[(hashSizes[i] + 7) >> 3];
				for (int j = 0; j < hashBits[i].length; j++) {
					hashBits[i][j] = reader.readByte();
				}
			}

			reader.close();
		} catch (Throwable throwable) {}
	}  

	public final boolean isWord(String word) {
  System.out.println(" isWord  "+word);    
		// Words of one to three letters take one lookup: single letters against the alphabet,
		// pairs and triples against their whole-word tables.
		switch (word.length()) {
			case 0 : return false;
			case 1 :
				for (int i = alphabet.length; i-- != 0; ) {
					if (alphabet[i] == word.charAt(0)) return true;
				}
				return false;
			case 2 : if (testBit(pairBits, pairIndex(word, 0))) return true;
					else return false;
			case 3 : if (testBit(tripleBits, tripleIndex(word, 0))) return true;
					else return false;
		}

		// Longer words must first pass the start and end pair and triple tables.
		if (!testBit(startBits, pairIndex(word, 0))) return false;
		if (!testBit(endBits, pairIndex(word, word.length() - 2))) return false;
		if (!testBit(startTriBits, tripleIndex(word, 0))) return false;
		if (!testBit(endTriBits, tripleIndex(word, word.length() - 3))) return false;

		// Interior pairs run from position length-3 down to 1, e.g. a 5-letter word checks pairs 2
		// and 1; the start and end pairs were checked above.
		for (int i = word.length() - 2; i-- > 1; ) {
			if (!testBit(midBits, pairIndex(word, i))) return false;
		}

		// Interior triples run from length-4 down to 1, so a 4-letter word has none and a 5-letter
		// word checks position 1.
		for (int i = word.length() - 3; i-- > 1; ) {
			if (!testBit(midTriBits, tripleIndex(word, i))) return false;
		}

		// Each hash bitmap must have the bit at its seed's hash modulo its size set.
		for (int i = hashBits.length; i-- != 0; ) {
			if (testBit(hashBits[i], hashWord(word, hashSeeds[i]) % hashSizes[i])) continue;
			return false;
		}

		return true;
	}

	// -------------------------------------------------------------------------
	// -- Help methods. ---------------------------------------------------------
	// -------------------------------------------------------------------------

	private final boolean testBit(byte bits[], int which) {
		// Tests bit which&7 of byte which>>3, lowest bit first; e.g. 10 tests bit 2 of byte 1.
		if ((bits[which >> 3] & (1 << (which & 7))) != 0) return true;
		else return false;
	}

	private final int pairIndex(String word, int pos) {
		// Row-major index over letter codes, e.g. gridSize 26 with codes 1 and 2 gives 28.
		return letterIndex(word.charAt(pos)) * gridSize + letterIndex(word.charAt(pos + 1));
	}

	private final int tripleIndex(String word, int pos) {
		return letterIndex(word.charAt(pos))*gridSize*gridSize + letterIndex(word.charAt(pos + 1))*gridSize + letterIndex(word.charAt(pos + 2));
	}

	private final int letterIndex(char chr) {
		return game.indexOfLetter(chr);
	}

	private final int hashWord(String word, int seed) {
		long hash = 0;
		// The seed picks one of three hashes: 0 xors each char in and then multiplies, 1 and 2
		// multiply by 131 or 1313 and add; any other seed leaves 0. The long wraps on overflow and
		// only the low 31 bits are kept, so the result is never negative.
		switch (seed) {
			case 0: {
				hash = 2147483647;
				for (int i = 0; i < word.length(); i++) {
					hash ^= word.charAt(i);
					hash *= 16777619;
				}
				break;
			}
			case 1: {
				for (int i = 0; i < word.length(); i++) {
					hash = (hash * 131) + word.charAt(i);
				}
				break;
			}
			case 2: {
				for (int i = 0; i < word.length(); i++) {
					hash = (hash * 1313) + word.charAt(i);
				}
				break;
			}
		}
		return (int) (hash & 0x7FFFFFFF);
	}
}
