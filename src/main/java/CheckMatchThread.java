/*
 * On a worker thread, sets state 3 and passes the canvas's two input texts to validateEntry. Only
 * when that returns 0 does it store them at the selected slot and row, submit the score and save.
 * Render is always called last, and run() passes any Throwable to the crash reporter.
 */
import com.lannonia.droidbridge.crashreporter.CrashReporter;

final class CheckMatchThread extends Thread
{
  private final HighScoreCanvas canvas;

  CheckMatchThread(HighScoreCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void process() {
    HighScoreCanvas.applyState(canvas, 3);

    int i = HighScoreCanvas.validateEntry(canvas, HighScoreCanvas.getFirstInput(canvas).toString(), HighScoreCanvas.getSecondInput(canvas).toString());
    if (i == 0)
    {
      HighScoreCanvas.applyState(canvas, 5);

      HighScoreCanvas.getPlayerNames(canvas)[canvas.selectedSlot][canvas.selectedRow] = HighScoreCanvas.getFirstInput(canvas).toString();
      HighScoreCanvas.getPlayerNicks(canvas)[canvas.selectedSlot][canvas.selectedRow] = HighScoreCanvas.getSecondInput(canvas).toString();
      i = HighScoreCanvas.submitScore(canvas, canvas.selectedRow);

      if (i == 0) {
        HighScoreCanvas.getEditable(canvas)[canvas.selectedSlot][canvas.selectedRow] = true;
      }

      // Saving happens whatever submitScore returned; only a 0 result marks the entry editable.
      canvas.saveScores();

      if (i == 0) {
        HighScoreCanvas.applyState(canvas, 2);
      }
    }
    // i holds the submit result if validation returned 0, otherwise the validation result; its
    // sign picks the final state.
    if (i > 0)
      HighScoreCanvas.applyState(canvas, 7);
    else if (i < 0) {
      HighScoreCanvas.applyState(canvas, 6);
    }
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
