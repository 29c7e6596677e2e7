package D3;

// Moves a figure of the battle scene along its path, one frame at a time.
// The path holds keys of four ints: frame, x, y, z (frames ascending);
// between two keys the position moves in a straight line.
public final class FigureController
	{
	private int[] path;
	private int x;
	private int y;
	private int z;

public FigureController(int[] path)
	{
	this.path = path;
	update(0);
	}

public final void update(int frame)
	{
	int k = 0;
	while(k + 4 < path.length && frame >= path[k + 4])
		k += 4;

	if(k + 4 >= path.length || frame <= path[k])
		{
		x = path[k + 1];
		y = path[k + 2];
		z = path[k + 3];
		return;
		}

	int span = path[k + 4] - path[k];
	int t = frame - path[k];
	x = path[k + 1] + (path[k + 5] - path[k + 1]) * t / span;
	y = path[k + 2] + (path[k + 6] - path[k + 2]) * t / span;
	z = path[k + 3] + (path[k + 7] - path[k + 3]) * t / span;
	}

public final int getX()
	{
	return x;
	}

public final int getY()
	{
	return y;
	}

public final int getZ()
	{
	return z;
	}
	}
