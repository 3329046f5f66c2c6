public final class Script
{
	public short[][] script;
	public String[] texts;
	public short frameIndex;
	public byte idleMode;
	public boolean dirty;

	public Script()
	{
		script = null;
		texts = null;
		frameIndex = 0;
		idleMode = 0;
		dirty = false;
		reset();
	}

	public final void reset()
	{
		frameIndex = 0;
		idleMode = 0;
		dirty = false;
	}

	public final void next()
	{
		frameIndex++;
		dirty = false;
	}

	public final void advanceToMarker()
	{
		do
			frameIndex++;
		while(script[frameIndex][0] != -100);
		dirty = false;
	}

	public final void setIndex(short value)
	{
		frameIndex = value;
		dirty = false;
	}

	public final void setMode(byte i)
	{
		idleMode = i;
	}

	public final String getText(short i)
	{
		return texts[i];
	}
}
