/*
 * Loads a weapon trail's keyframes from a resource text file: the constructor pulls every integer
 * through readInt, one byte at a time, and closes the stream before returning. Each frame gets a
 * segment start and end index, and each point gets an outer and inner Vector3D plus empty trail
 * vectors of the same count. release nulls all six arrays.
 */
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;

/*
 * Keyframes of a weapon trail, read from a text file of whitespace-separated integers:
 *   startFrame frameCount pointCount
 *   frameCount lines:  segmentStart segmentEnd        (point indices shown in that frame)
 *   pointCount lines:  outerX outerY outerZ  innerX innerY innerZ   (blade tip and base)
 */
public final class TrailData {
    public int startFrame;
    public int frameCount;
    public int[] segmentStarts;
    public int[] segmentEnds;
    public Vector3D[] outerPoints;
    public Vector3D[] innerPoints;
    public Vector3D[] outerTrail;
    public Vector3D[] innerTrail;

    private InputStream in;

    public TrailData(String name) throws IOException {
        in = getClass().getResourceAsStream(name);
        // A missing resource gives a null stream, reported with the name as the message.
        if (in == null) {
            throw new IOException(name);
        }
        startFrame = readInt();
        frameCount = readInt();
        int pointCount = readInt();

        segmentStarts = new int[frameCount];
        segmentEnds = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            segmentStarts[i] = readInt();
            segmentEnds[i] = readInt();
        }

        outerPoints = new Vector3D[pointCount];
        innerPoints = new Vector3D[pointCount];
        outerTrail = new Vector3D[pointCount];
        innerTrail = new Vector3D[pointCount];
        for (int i = 0; i < pointCount; i++) {
            // Arguments are evaluated left to right, so the three reads give x, y, z in file
            // order.
            outerPoints[i] = new Vector3D(readInt(), readInt(), readInt());
            innerPoints[i] = new Vector3D(readInt(), readInt(), readInt());
            outerTrail[i] = new Vector3D();
            innerTrail[i] = new Vector3D();
        }
        in.close();
        in = null;
    }

    private int readInt() throws IOException {
        int c = in.read();
        // At end of stream read returns -1, which fails the digit check below and throws.
        while (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            c = in.read();
        }
        boolean neg = false;
        if (c == '-') {
            neg = true;
            c = in.read();
        }
        if (c < '0' || c > '9') {
            throw new IOException("trail data: number expected");
        }
        int value = 0;
        // For "-12 " this yields 1, then 12, and returns -12; the byte after the last digit is
        // consumed.
        while (c >= '0' && c <= '9') {
            value = value * 10 + (c - '0');
            c = in.read();
        }
        return neg ? -value : value;
    }

    public final void release() {
        segmentStarts = null;
        segmentEnds = null;
        outerPoints = null;
        innerPoints = null;
        outerTrail = null;
        innerTrail = null;
    }
}
