/*
 * On a worker thread, calls syncScores then saveScores, applies state 2 and renders, in that
 * order; any Throwable goes to the crash reporter.
 */
import com.lannonia.droidbridge.crashreporter.CrashReporter;

final class HideCardsThread extends Thread
{
  private final HighScoreCanvas canvas;

  HideCardsThread(HighScoreCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void process() {
    HighScoreCanvas.syncScores(canvas);
    canvas.saveScores();
    HighScoreCanvas.applyState(canvas, 2);
    canvas.render();
  }

  @Override
  public final void run()
  {
    try {
      process();
    } catch (Throwable t) {
      CrashReporter.crashReport(t);
    }
  }
}
