/*
 * Draws a trail, a band between an outer and an inner edge of points, with the MascotCapsule
 * micro3d API, using point data that TrailData loads under a given name. Each frame, updateSegment
 * must run first: it decides visibility and picks a start and end point index from the data's
 * per-frame tables. render then narrows the two edges toward each other near the start index and
 * issues one drawCommandList quad per segment through a shared command array. dispose releases the
 * data and drops the reference.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TrailRenderer {
    public byte segmentLength;  //#    length of segment
    public byte startIndex;     //#   Start Index
    public byte endIndex;      //#    End Index
    public int[] commandParams; //#    For drawing
    public TrailData trailData; //#         per-frame trail data
    int colorFront = 67176464;
    int colorBack = 67176496;

    boolean visible; //#     trail shown for the current frame
    Texture texture = null;

    public TrailRenderer(String name) throws Exception {

        trailData = new TrailData(name);
        // Reused for every quad. render overwrites entries 1 to 14, so only entries 0 and 15 keep
        // these constructor values.
        commandParams = new int[16];
        commandParams[0] = -33554431;
        commandParams[1] = 67186768;
        commandParams[2] = -1;
        commandParams[3] = 1;
        commandParams[4] = 0;
        commandParams[5] = 1;
        commandParams[6] = 1;
        commandParams[7] = 0;
        commandParams[8] = 1;
        commandParams[9] = -1;
        commandParams[10] = 0;
        commandParams[11] = -1;
        commandParams[12] = -1;
        commandParams[13] = 0;
        commandParams[14] = 16746496;
        commandParams[15] = Integer.MIN_VALUE;
        // Nothing is drawn until updateSegment finds a frame in range.
        visible = false;
    }

    //#      selects the segment range for the given frame
    public final void updateSegment(int frame) {
        // A frame is visible when it lies in [startFrame, startFrame + frameCount). With
        // startFrame 10 and frameCount 5, frame 12 reads table entry 2 and frame 15 hides the
        // trail. An exception leaves the previous indexes in place.
        try {
            if (frame < trailData.startFrame || frame >= (trailData.startFrame + trailData.frameCount)) {
                visible = false;
                return;
            }
            visible = true;
            frame -= trailData.startFrame;

            if (visible) {
                startIndex = (byte) trailData.segmentStarts[frame];
                endIndex = (byte) trailData.segmentEnds[frame];
            }
        } catch (Exception ex) {
        }
    }

    //#   rendering 3d effect
    public final void render(Graphics3D g3d, Effect3D effect) {
        if (!visible) {
            return;
        }
        try {
            // The number of segments. When start equals end, the drawing loop below draws no quad.
            segmentLength = (byte) (endIndex - startIndex);

            int factor = 0;
            //#  move both trail edges toward each other, more for older segments
            for (int i = endIndex; i >= startIndex; i--) {
                float dx = trailData.outerPoints[i].x - trailData.innerPoints[i].x;
                dx /= (segmentLength * 2);

                float dy = trailData.outerPoints[i].y - trailData.innerPoints[i].y;
                dy /= (segmentLength * 2);

                float dz = trailData.outerPoints[i].z - trailData.innerPoints[i].z;
                dz /= (segmentLength * 2);

                // Each edge moves factor / (2 * segmentLength) of the gap between the edges. At
                // endIndex, factor 0 leaves the points unchanged; at startIndex, factor equals
                // segmentLength and the edges meet at the midpoint. For example, with length 4 and
                // an x gap of 80, the step is 10 and the start point moves 40 in from each side.
                // Results go to outerTrail and innerTrail, so the source points are never altered
                // and repeated renders do not pile up.
                trailData.outerTrail[i].x = trailData.outerPoints[i].x - (int) (dx * factor);
                trailData.outerTrail[i].y = trailData.outerPoints[i].y - (int) (dy * factor);
                trailData.outerTrail[i].z = trailData.outerPoints[i].z - (int) (dz * factor);
                trailData.innerTrail[i].x = trailData.innerPoints[i].x + (int) (dx * factor);
                trailData.innerTrail[i].y = trailData.innerPoints[i].y + (int) (dy * factor);
                trailData.innerTrail[i].z = trailData.innerPoints[i].z + (int) (dz * factor);
                factor++;
            }

            //#   draw one quad per segment
            for (int i = endIndex; i > startIndex; i--) {
                // The two newest segments, nearest endIndex, use colorFront; older segments use
                // colorBack.
                if (i == endIndex || i == (endIndex - 1)) {
                    commandParams[1] = colorFront; //#      front
                } else {
                    commandParams[1] = colorBack; //#      back
                }

                commandParams[14] = 16711680;
                //#   quad corners
                commandParams[2] = trailData.outerTrail[i - 1].x;
                commandParams[3] = trailData.outerTrail[i - 1].y;
                commandParams[4] = trailData.outerTrail[i - 1].z;

                commandParams[5] = trailData.innerTrail[i - 1].x;
                commandParams[6] = trailData.innerTrail[i - 1].y;
                commandParams[7] = trailData.innerTrail[i - 1].z;

                commandParams[8] = trailData.innerTrail[i].x;
                commandParams[9] = trailData.innerTrail[i].y;
                commandParams[10] = trailData.innerTrail[i].z;

                commandParams[11] = trailData.outerTrail[i].x;
                commandParams[12] = trailData.outerTrail[i].y;
                commandParams[13] = trailData.outerTrail[i].z;
                g3d.drawCommandList(this.texture, 0, 0, Board.scene.layout,
                        effect,
                        commandParams);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Setting trailData to null makes a second call skip release. A later render call then throws
     * inside its try and draws nothing.
     */
    public final void dispose() {
        try {
            if (this.trailData != null) {
                this.trailData.release();
                this.trailData = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }
}
