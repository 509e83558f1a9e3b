/*
 * Holds one capture input: its size, input format, output formats and edges, all fixed at
 * construction, plus three surfaces assigned afterwards.
 */
package capture;

import android.util.Size;
import edges.ConsumerEdge;
import imaging.ReadySurface;
import java.util.List;

// Written in Java so that Kotlin sees the surfaces as platform types.
public class CaptureInput {
  public final Size size;
  public final int inputFormat;
  public final List<Integer> formats;
  public final boolean z;
  public final ConsumerEdge edge;
  public final ConsumerEdge errorEdge;
  /**
   * Left null by the constructor and set later, like the two surfaces below.
   */
  public ReadySurface surface;
  public ReadySurface secondarySurface;
  public ReadySurface postviewSurface;

  public CaptureInput(Size size, int inputFormat, List<Integer> formats, boolean z, ConsumerEdge edge,
      ConsumerEdge errorEdge) {
    this.size = size;
    this.inputFormat = inputFormat;
    this.formats = formats;
    this.z = z;
    this.edge = edge;
    this.errorEdge = errorEdge;
  }
}
