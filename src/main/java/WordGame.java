/*
 * Runs one round of a letter-guessing puzzle on a 48-cell board of 4 rows by 12 taken from
 * settings.packed, driven by tick for timed steps and by afterInput for keys, with the current
 * state held in a byte and changed only through setState. The board is revealed column by column,
 * then play loops between a choice menu, a swing meter that picks a wheel segment, letter picks,
 * solve attempts and a result display, until the puzzle is solved, spins run out or the countdown
 * expires. Sounds and prompts go to the GameScreen listener. start must run before tick or input,
 * since settings is read throughout.
 */
import javax.microedition.lcdui.Canvas;

/** Game state machine for the letter-guessing word game. Handles puzzle reveal, wheel spinning, letter guesses, solving and scoring. */
public final class WordGame
{
	// letters revealed for free (R, S, T, L, N, E)
	public static final byte[] letterSet = {'R', 'S', 'T', 'L', 'N', 'E'};
	public static final byte[] vowels = {'A', 'E', 'I', 'O', 'U'};
	// first letter on each phone key '2'..'9', followed by the end marker
	public static final byte[] letterRanges = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', 'Z' + 1};
	// wheel values per mode; 18 segments each. Low 24 bits are the value, bit 24 = bankrupt, bit 25 = lose turn, bits 26 and 27 = special segments
	public static final int[][] scoreTable = {
		{33554432,400,600,16777216,900,67109164,500,300,400,800,500,300,600,200,600,300,700,800},
		{33554432,400,600,16777216,900,67109164,500,300,400,800,134218228,16777216,600,300,600,300,700,800},
		{33554432,400,600,16777216,900,67109164,500,300,400,800,500,300,600,300,16777216,300,700,800},
		{10000,10000,20000,10000,10000,30000,10000,10000,20000,10000,10000,40000,10000,10000,20000,10000,10000,30000}
	};
	// wheel segment colors per mode
	public static final int[][] colorTable = {
		{15594974,15332655,11568062,0,16668951,5355148,16757520,16725372,15332655,16668951,5355148,16757520,16521508,1149132,11698880,16668951,5355148,16455713},
		{15594974,15332655,11568062,0,16668951,5355148,16757520,16725372,15332655,16668951,12582912,0,16521508,14632575,11698880,16668951,5355148,16455713},
		{15594974,15332655,11568062,0,16668951,5355148,16757520,16725372,15332655,16668951,5355148,16757520,16521508,14632575,0,16668951,5355148,16455713},
		{14863006,14863006,16592899,14863006,14863006,1808193,14863006,14863006,15276989,14863006,14863006,3762913,14863006,14863006,16759308,14863006,14863006,16750523}
	};

	public static final boolean isVowel(int c)
	{
		for(int i = vowels.length;--i >= 0;)
			if(vowels[i] == c)
				return true;
		return false;
	}
	public WordGame(GameScreen gs) 
	{
		listener = gs;
		guessed = new boolean[48];
		letterState = new byte[48];
		usedLetters = new boolean[26];
		guess = new byte[4];
	}
	public final void start(SerialKey root)
	{
		settings = root;
		guesses = 0;

		flags = 0;
		setState(0);
		revealTime = 0;
		selection = 0;

		// Uses the clock's low 20 bits, which keeps the int non-negative, so the modulo gives a
		// segment index in 0..17.
		wheelIndex = (byte)((int)(System.currentTimeMillis() & ((1L << 20) - 1)) % colorTable[0].length);
		if(root.round == 3)
			score = scoreTable[3][wheelIndex];
		else
			score = 0;
		extraPoints = 0;
		wheelLimit = 5;
		countdown = 0;
		
		for(int i = 48;--i >= 0;)
		{
			guessed[i] = false;
			letterState[i] = 0;
		}
		for(int i = 26;--i >= 0;)
			usedLetters[i] = false;

		guess[0] = 'A';
		// Sets a default first pick and computes the solved, vowel and consonant flags for the
		// fresh board before the round-specific setup.
		refreshMatch();

		switch(root.round) 
		{
			case 0:
				freeSpin = false;
				guessedWheel = false;
				bonus = 0;
				break;
			case 1:
				extraPoints = 5000;
				break;
			case 3:
				freeSpin = false;
				wheelLimit = 1;
				countdown = 120000;
				// Round 3 marks the preset letters as used so they cannot be picked again, and
				// allows one spin with a 120-second countdown.
				for(int i = letterSet.length;--i >= 0;)
					usedLetters[letterSet[i] - 'A'] = true;
				break;
		}
		roundTime = countdown;
	}
	/** Scan the puzzle for hidden letters and update solved/anyVowel/anyConsonant state. */
	public final boolean refreshMatch()
	{
		solved = true;
		anyVowel = false;
		anyConsonant = false;
		for(int i = 48;--i >= 0;)
		{
			byte c;
			if((c = settings.packed[i]) >= 'A' && c <= 'Z' && !guessed[i])
			{
				if(isVowel(c))
					anyVowel = true;
				else
					anyConsonant = true;
			}
			if(c >= 'A' && c <= 'Z' && letterState[i] != c)
				solved = false;
		}
		if(solved)
		{
			anyVowel = false;
			anyConsonant = false;
		}
		else if(lastVowel && !anyVowel)
			listener.onSoundEvent(7);
		else if(lastConsonant && !anyConsonant)
			listener.onSoundEvent(6);
		lastConsonant = anyConsonant;
		lastVowel = anyVowel;
		if(settings.round == 3) 
			selection = 0;
		else if(((selection == 0) && (!anyConsonant))
			|| ((selection == 2) && ((score < 250) || (!anyVowel)))
		)
			selection = 1;
		return solved;
	}
	/** Move the solve cursor to the next hidden letter cell. */
	public final void moveCursor(boolean forward)
	{
		// Adding 48 before the modulo makes a backward step from 0 land on 47. The loop stops only
		// on a letter cell not yet guessed, so at least one must exist.
		int step = forward ? 1 : -1;
		do
		{
			cursor = (byte)((cursor + 48 + step) % 48);
		}while(guessed[cursor] || settings.packed[cursor] < 'A' || settings.packed[cursor] > 'Z');
	}
	/** Cycle the selected letter using a phone key, a typed letter, or up/down navigation. */
	public final boolean cycleLetter(int code, int softType)
	{
		// Keys '2'..'9' limit the cycle to that key's letters, e.g. '3' gives 'D'..'F' from
		// letterRanges; a typed letter limits it to that letter; DOWN steps backward and UP
		// forward over 'A'..'Z'. Any other input returns false without change.
		boolean cw = true;
		int minChar = 'A';
		int maxChar = 'Z';
		if((code >= '2') && (code <= '9'))
		{
			minChar = letterRanges[code - '2'];
			maxChar = letterRanges[code - '2' + 1] - 1;
		}
		else if((code >= 'a') && (code <= 'z'))
			minChar = maxChar = code + 'A' - 'a';
		else if((code >= 'A') && (code <= 'Z'))
			minChar = maxChar = code;
		else if(softType == Canvas.DOWN)
			cw = false;
		else if(softType != Canvas.UP)
			return false;

		int step = cw ? 1 : -1;
		if(state == 6)
		{
			byte start = letterState[cursor];
			int ch = start;
			// A current letter outside the range starts from the far end, so the first step lands
			// on the range's first letter going forward or its last going backward.
			if((start < minChar) || (ch > maxChar))
				ch = cw ? maxChar : minChar;
			do
			{
				if((ch += step) > maxChar)
					ch = minChar;
				else if(ch < minChar)
					ch = maxChar;
				// In solve mode only letters not yet used by picks are offered.
				if(!usedLetters[ch - 'A'])
				{
					letterState[cursor] = (byte)ch;
					return true;
				}
			}
			while((ch != start) && (!cw || (ch != maxChar) || ((start >= minChar) && (start <= maxChar))));
			return true;
		}
		// Only vowels are offered after a vowel purchase (flag value 1) and for the fourth pick in
		// round 3; otherwise only consonants.
		boolean vowel = ((settings.round == 3) && (guesses >= 3)) || ((flags & 1) != 0);
		byte start = guess[guesses];
		int ch = start;
		if((start < minChar) || (ch > maxChar))
			ch = cw ? maxChar : minChar;
		do
		{
			if((ch += step) > maxChar)
				ch = minChar;
			else if(ch < minChar)
				ch = maxChar;
			if(vowel == isVowel(ch))
			{
				guess[guesses] = (byte)ch;
				break;
			}
		}
		while((ch != start) && (!cw || (ch != maxChar) || ((start >= minChar) && (start <= maxChar))));
		return true;
	}
	/** Handle the player's accept/decline answer to a prompt. */
	public final void option(boolean choice)
	{
		switch(state)
		{
			case 0: 
				setState(1);
				break;
			case 7:
				if(choice)
				{
					flags |= 2;
					setState(6);
					break;
				}
				setResult(5);
				break;
			case 8:
				if(choice)
				{
					freeSpin = false;
					wheelLimit = 1;
					setState(2);
					break;
				}
				wheelLimit = 0;
				setState(10);
				break;
		}
		ticks = 0;
	}
	/** Transition to a new game state, resetting the tick clock and triggering sounds and prompts. */
	public final void setState(int newState)
	{
		// lastState becomes -1 when state 1 or 2 is entered from another state; otherwise it keeps
		// the previous state.
		lastState = state;
		if((lastState != newState) && ((newState == 2) || (newState == 1)))
			lastState = -1;

		state = (byte)newState;
		// startTime is the base of tick's 100 ms clock, so ticks count from entry into each state.
		startTime = (int)System.currentTimeMillis();
		ticks = 0;

		switch(newState)
		{
		case 1:
			revealTime = startTime;
			// timeHasUp treats a revealTime of 0 as not started, so a clock reading of exactly 0
			// is stored as -1.
			if(revealTime == 0)
				revealTime = -1;
			listener.onSoundEvent(0);
			return;
		case 2:
			// Returning to the menu clears all flags and restarts the pick list.
			flags = 0;
			guesses = 0;
			return;
		case 4:
			listener.onSoundEvent(1);
			return;
		case 5:
			{
				// If the pending pick is of the wrong kind, it scans up from 'A' to the first
				// vowel or consonant as needed, giving 'A' or 'B'.
				boolean vowelGuess = ((flags & 1) != 0) || (guesses >= 3);
				if(isVowel(guess[guesses]) ^ vowelGuess)
				{
					guess[guesses] = 'A';
					while(isVowel(guess[guesses]) != vowelGuess)
						guess[guesses]++;
				}
			}
			break;
		case 6:
			// Starting at -1 makes the forward move land on the first hidden letter cell from
			// index 0.
			cursor = -1;
			moveCursor(true);
			return;
		case 7: listener.onGameEnd(2); return;
		case 8: listener.onGameEnd(3); return;
		case 10:
			{
				if(solved)
					listener.onSoundEvent(9);
				else if(wheelLimit == 0)
					listener.onSoundEvent(11);
				else
					listener.onSoundEvent(10);

				byte c;
				// The end state shows the whole puzzle by copying each letter into letterState and
				// marking it guessed.
				for(int index = 48;--index >= 0;)
				{
					if(((c = settings.packed[index]) >= 'A') && (c <= 'Z'))
					{
						guessed[index] = true;
						letterState[index] = c;
					}
				}
			}
			break;
		}
	}
	/** Mark every occurrence of the guessed letters in the puzzle and score the result. */
	public final void countMatches()
	{
		// Matching cells get letterState 2, which tick later turns into shown letters one at a
		// time during the result display. With no picks yet, the preset letterSet is matched
		// instead.
		matches = 0;
		boolean lastRound = settings.round == 3;
		boolean presetLetters;
		byte[] list;
		int j;
		if(guesses == 0)
		{
			presetLetters = true;
			j = (list = letterSet).length;
		}
		else
		{
			presetLetters = false;
			j = guesses;
			list = guess;
		}
		while(--j >= 0)
		{
			byte c = list[j];
			for(int i = 48;--i >= 0;)
				if(settings.packed[i] == c)
				{
					matches++;
					letterState[i] = 2;
				}
		}

		int info = scoreTable[settings.round][wheelIndex];
		if(presetLetters)
		{
			setResult(9);
			return;
		}
		// In round 3 the spin matches the preset letters first (result 9, then letter entry); once
		// four picks are confirmed the call lands here and result 10 leads to solve mode.
		if(lastRound)
		{
			setResult(10);
			return;
		}
		// A miss uses up one spin, then the segment bits pick the result.
		if(matches == 0)
		{
			wheelLimit--;
			// A miss on an unclaimed bit 26 segment still costs a spin; a bought vowel claims nothing.
			if(((info & 0x4000000) != 0) && !guessedWheel && ((flags & 1) == 0))
			{
				setResult(7);
				return;
			}
			if(((info & 0x8000000) != 0) && ((flags & 1) == 0))
			{
				setResult(5);
				return;
			}
			setResult(2);
			return;
		}
		// A hit on an unclaimed bit-26 segment grants a free spin instead of points, and
		// guessedWheel makes the claim happen only once.
		if(((info & 0x4000000) != 0) && !guessedWheel && ((flags & 1) == 0))
		{
			guessedWheel = true;
			freeSpin = true;
			setResult(6);
			return;
		}
		// Ordinary hits add the segment value times the matches: 3 matches on a 600 segment add
		// 1800. Bit-27 segments and bought vowels add nothing here.
		if(((info & 0x8000000) == 0) && ((flags & 1) == 0))
			score += matches * (info & 0xffffff);
		setResult(3);
	}
	/** Main input dispatcher: handle key input for menus, letter selection and solving. */
	public final void afterInput(int key, int keyCode)
	{
		if(keyCode == -1)
		{
			listener.onGameEnd(0);
			return;
		}

		if(keyCode == Canvas.FIRE)
		{
			switch (state)
			{
			case 2:
				switch(selection)
				{
				case 0: setState(3); return;
				case 1: setState(6); return;
				// Buying a vowel costs 250 at once and sets flag 1, which makes the next pick
				// vowel-only.
				case 2:
					flags |= 1;
					score -= 250;
					setState(5);
					return;
				default:
					return;
				}
			case 3:
				// Advances by the swing-based rotation, wrapping at 18 segments.
				wheelIndex = (byte)((wheelIndex + getSpinRotation()) % 18);
				setState(4);
				break;
			case 5: 
				// A pick is confirmed only if it is a letter not used before; guesses then moves
				// to the next slot.
				if((guess[guesses] >= 'A') && (guess[guesses] <= 'Z') && (!usedLetters[guess[guesses] - 'A']))
				{
					usedLetters[guess[guesses++] - 'A'] = true;
					// Round 3 collects four picks before matching: the second and third start from
					// the previous letter, the fourth from 'A' because it must be a vowel.
					if((settings.round == 3) && (guesses < 4))
					{
						if(guesses >= 3)
						{
							guess[guesses] = vowels[0];
							break;
						}
						guess[guesses] = guess[guesses - 1];
						break;
					}
					int s = scoreTable[settings.round][wheelIndex];
					// Once extraPoints is non-zero (round 1 starts it at 5000), each consonant
					// pick also adds the segment value, skipping segments with bits 24, 25 or 27
					// and an unclaimed bit-26 segment. It is paid into score only on certain
					// solves.
					if((extraPoints > 0) && ((flags & 1) == 0) && ((s & 0xb000000) == 0)
						&& ((guessedWheel) || ((s & 0x4000000) == 0)))
						extraPoints += (s & 0xffffff);
					countMatches();
				}
				break;
			case 6:
			{
				// Every letter cell is compared with letterState. A wrong attempt costs a spin
				// outside round 3, and the hidden cells go back to 1, clearing the typed letters.
				refreshMatch();
				if(solved)
				{
					if((flags & 2) != 0)
					{
						score += extraPoints;
						extraPoints = 0;
					}
					setState(10);
				}
				else if(settings.round != 3)
				{
					wheelLimit--;
					if((flags & 2) != 0)
						setResult(5);
					else
						setResult(8);
				}
				byte c;
				for(int i = 48;--i >= 0;)
				{
					if(((c = settings.packed[i]) >= 'A') && (c <= 'Z') && (!guessed[i]))
					{
						if(solved)
						{
							guessed[i] = true;
							continue;
						}
						letterState[i] = 1;
					}
				}
			}
			break;
			case 10:
				// In round 3 the first FIRE at the end only sets flag 4 and restarts ticks; the
				// next one reports the end.
				if((settings.round == 3) && ((flags & 4) == 0))
				{
					flags |= 4;
					ticks = 0;
					break;
				}
				listener.onGameEnd(1);
				break;
			}
			return;
		}
		if(state == 5)
		{
			cycleLetter(key, keyCode);
			return;
		}
		if(state == 6)
		{
			if(keyCode == Canvas.LEFT)
			{
				moveCursor(false);
				return;
			}
			if(keyCode == Canvas.RIGHT)
			{
				moveCursor(true);
				return;
			}
			cycleLetter(key, keyCode);
			return;
		}
		if(state == 2)
		{
			// UP and DOWN keep selection within 0..2, skipping spinning without a hidden consonant
			// and the vowel purchase without 250 points or a hidden vowel.
			if(keyCode == Canvas.UP)
			{
				if((--selection) < 0)
					selection = 0;
				if((selection == 0) && (!anyConsonant))
				{
					selection = 1;
					return;
				}
			}
			else if(keyCode == Canvas.DOWN)
			{
				if((++selection) > 2)
					selection = 2;
				if((selection == 2) && ((score < 250) || (!anyVowel)))
					selection = 1;
			}
		}
	}
	/** Number of wheel segments to advance for the current swing. */
	public final int getSpinRotation()
	{
		// 36 * swing / 36 equals the swing, so the rotation is 18 plus the swing; swing 20 gives
		// 38, which moves the pointer 2 segments.
		return 18 + 36 * getSwing() / 36;
	}
	/** Current swing amount (0..36) of the spin meter while spinning. */
	public final int getSwing()
	{
		// While in state 3 the value rises 5 per tick and bounces: tick 7 gives 35, tick 8 gives
		// 40 folded to 32. Storing it keeps the last value once the meter stops.
		if(state == 3)
		{
			int i;
			if((i = ticks * 5 % 72) > 36)
				i = 72 - i;
			swingAccum = (byte)i;
		}
		return swingAccum;
	}
	/** Return the wheel segment currently under the pointer, animating while the wheel slows down. */
	public final byte currentIndex()
	{
		// For the first 30 ticks of state 4 it shows an earlier segment; the offset is
		// rotation*i*(7i+30)/7200 for the remaining ticks i, and at i = 30 that equals the
		// rotation, so the animation starts at the segment before the spin and eases to
		// wheelIndex. Adding 144 keeps the sum non-negative before the modulo.
		if(state == 4)
		{
			int i;
			if((i = 30 - ticks) > 0)
				return (byte)((144 + wheelIndex - getSpinRotation() * i * (7 * i + 30) / 7200) % 18);
			MediaLoader.stopCurrent();
		}
		return wheelIndex;
	}
	/** Show a result and switch to the score state. */
	public final void setResult(int result)
	{
		// The result is shown in state 9, which tick then resolves; only some result codes send a
		// sound.
		this.result = (byte)result;
		setState(9);
		switch(result)
		{
		case 0: listener.onSoundEvent(3); return;
		case 1: listener.onSoundEvent(2); return;
		case 2: listener.onSoundEvent(4); return;
		case 8: 
			listener.onSoundEvent(8);
			break;
		}
	}
	/** Update the remaining round time; returns true when the countdown has run out. */
	public final boolean timeHasUp()
	{
		int now = (int)System.currentTimeMillis();
		// Works only with a countdown, after the reveal began and while unsolved; once the
		// remaining whole seconds drop below zero, roundTime is held at 0 and true is returned.
		if((countdown != 0) && (revealTime != 0) && (!solved))
		{
			// revealTime is when the reveal began; with countdown 120000 and 30 s gone, 90
			// seconds remain.
			roundTime = (revealTime + countdown - now) / 1000;
			if(roundTime < 0)
			{
				roundTime = 0;
				return true;
			}
		}
		return false;
	}
	/** Update per-frame game logic: tick clock, reveal animation, wheel results and scoring. */
	public final void tick()
	{
		int now = (int)System.currentTimeMillis();
		// Advances ticks at most once per call, every 100 ms; if the clock is more than one step
		// behind, startTime is pulled up so ticks do not race to catch up. Comparing differences
		// rather than raw values keeps this working when the int clock wraps.
		if(startTime + 100 - now < 0)
		{
			startTime += 100;
			if(startTime + 100 - 1 - now < 0)
				startTime = now + 1 - 100;
			ticks++;
		}
		if((timeHasUp()) && (state != 10))
			setState(10);
		
		switch(state)
		{
		case 1: 
			{
				int count;
				// One column is revealed per tick: letters show as hidden (1), other bytes except
				// '%' show as themselves and count as guessed. After 12 ticks the menu opens.
				if((count = ticks) > 12)
					count = 12;
				for(int col = count;--col >= 0;)
					for(int row = 4;--row >= 0;)
					{
						int i = col + row * 12;
						byte c;
						if(((c = settings.packed[i]) >= 'A') && (c <= 'Z'))
						{
							letterState[i] = 1;
							continue;
						}
						if(c != '%')
						{
							guessed[i] = true;
							letterState[i] = settings.packed[i];
						}
					}
				if(count == 12)
				{
					setState(2);
					return;
				}
			}
			break;
		case 3:
			// After 200 ticks (20 seconds) the swing meter returns to the menu without a spin.
			if(ticks >= 200)
			{
				setState(2);
				return;
			}
			break;
		case 4: 
			{
				int i = scoreTable[settings.round][wheelIndex];
				// Waits past tick 34 so the 30-tick slowing animation has finished before acting
				// on the segment.
				if(ticks > 34)
				{
					if((i & 0x1000000) != 0)
					{
						score = 0;
						wheelLimit--;
						setResult(1);
						return;
					}
					if((i & 0x2000000) != 0)
					{
						wheelLimit--;
						setResult(0);
						return;
					}
					if(settings.round == 3)
					{
						score = scoreTable[3][wheelIndex];
						countMatches();
						return;
					}
					setState(5);
					return;
				}
			}
			break;
		case 9:
			{
				boolean freeLetters = false;
				// Results 3, 6, 9 and 10 reveal pending matched cells once 6 ticks have passed,
				// one cell per 6 ticks since each reveal resets ticks; other results just wait 8
				// ticks.
				if(((result != 6) && (result != 3) && (result != 9) && (result != 10)) || (ticks < 6))
				{
					if(ticks < 8)
						return;
				}
				else
				{
					for(int i = 0; i < 48; i++)
						if(letterState[i] == 2)
						{
							letterState[i] = settings.packed[i];
							guessed[i] = true;
							ticks = 0;
							listener.onSoundEvent(5);
							return;
						}
					refreshMatch();
					freeLetters = ((scoreTable[settings.round][wheelIndex] & 0x8000000) != 0) && ((flags & 1) == 0);
				}
				// With spins used up and a free spin banked, state 8 asks whether to use it;
				// option handles the answer.
				if((wheelLimit == 0) && freeSpin && (settings.round != 3))
				{
					setState(8);
					return;
				}
				// Play continues while unsolved, with spins left and either no countdown or time
				// remaining; results 9 and 10 go straight to letter or solve entry, and a
				// free-letters segment leads to the state 7 prompt.
				if(!solved && (wheelLimit != 0) && ((countdown == 0) || (revealTime == 0) || (roundTime > 0)))
				{
					if(result == 9)
					{
						setState(5);
						return;
					}
					if(result == 10)
					{
						setState(6);
						return;
					}
					if(freeLetters)
					{
						setState(7);
						return;
					}
					setState(2);
					break;
				}
				// Otherwise the round ends; extraPoints is paid only when a free-letters segment
				// ended in a solve.
				if(freeLetters && solved)
				{
					score += extraPoints;
					extraPoints = 0;
				}
				setState(10);
				return;
			}
		}
	}

	public SerialKey settings;
	public GameScreen listener; //to report sounds and menu actions
	public boolean[] guessed;
	/**
	 * Per cell: 0 unset, 1 hidden, 2 matched and awaiting reveal, otherwise the byte shown.
	 */
	public byte[] letterState;
	public boolean[] usedLetters;
	/**
	 * Up to four pending picks; guesses counts the confirmed ones and indexes the current one.
	 */
	public byte[] guess;
	public byte guesses;
	public byte cursor;
	public boolean anyVowel;
	public boolean anyConsonant;
	public boolean solved;
	public boolean lastVowel;
	public boolean lastConsonant;
	public byte swingAccum;
	public byte wheelIndex;
	public byte state;
	public byte result;
	public byte matches;
	/**
	 * Value 1 marks a bought vowel, 2 a solve begun from the state 7 prompt, 4 the first end press
	 * in round 3.
	 */
	public byte flags;
	/**
	 * Zero until the reveal starts, then the millisecond clock at that moment, kept non-zero.
	 */
	public int revealTime;
	public short ticks;
	public int startTime;
	public int countdown;
	public int roundTime;
	public byte selection;
	/**
	 * Spins left: 5 normally, 1 in round 3.
	 */
	public byte wheelLimit;
	public boolean freeSpin;
	public boolean guessedWheel;
	public int score;
	public int bonus;
	public int extraPoints;
	public int lastState;
}
