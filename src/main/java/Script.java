/**
 * Steps a cursor through a table of short rows, alongside a string table for text and a selected
 * choice byte. Every cursor move clears rowStarted, so the new row counts as not yet begun.
 */
public final class Script
{
	public short[][] script;
	public String[] texts;
	public short frameIndex;
	public byte choice;
	public boolean rowStarted;

	public Script()
	{
		script = null;
		texts = null;
		frameIndex = 0;
		choice = 0;
		rowStarted = false;
		reset();
	}

	public final void reset()
	{
		frameIndex = 0;
		choice = 0;
		rowStarted = false;
	}

	public final void next()
	{
		frameIndex++;
		rowStarted = false;
	}

	/**
	 * Moves forward at least one row, then keeps going until a row whose first value is -100.
	 */
	public final void advanceToMarker()
	{
		do
			frameIndex++;
		while(script[frameIndex][0] != -100);
		rowStarted = false;
	}

	public final void setIndex(short value)
	{
		frameIndex = value;
		rowStarted = false;
	}

	public final void setChoice(byte i)
	{
		choice = i;
	}

	public final String getText(short i)
	{
		return texts[i];
	}
}
