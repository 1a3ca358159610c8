import com.lannonia.droidbridge.crashreporter.CrashReporter;

final class HideCardsThread extends Thread
{
  private final HighScoreCanvas game;

  HideCardsThread(HighScoreCanvas paramHighScoreCanvas)
  {
    this.game = paramHighScoreCanvas;
  }

  /**
   * Saves before setting state 2, so the render shows saved scores.
   */
  public final void process() {
    HighScoreCanvas.syncScores(game);
    game.saveScores();
    HighScoreCanvas.applyState(game, 2);
    game.render();
  }

  @Override
  public final void run()
  {
    try {
      process();
    } catch (Throwable localThrowable) {
      // Any failure goes to the crash reporter instead of ending the thread silently.
      CrashReporter.crashReport(localThrowable);
    }
  }
}
