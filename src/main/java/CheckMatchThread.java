import com.lannonia.droidbridge.crashreporter.CrashReporter;

final class CheckMatchThread extends Thread
{
  private final HighScoreCanvas game;

  CheckMatchThread(HighScoreCanvas paramHighScoreCanvas)
  {
    this.game = paramHighScoreCanvas;
  }

  public final void process() {
    // State 3 is shown while the entry is checked.
    HighScoreCanvas.applyState(game, 3);

    // 0 means valid. Any other result skips storing and goes to state 7 if positive or 6 if
    // negative.
    int i = HighScoreCanvas.validateEntry(game, HighScoreCanvas.getFirstInput(game).toString(), HighScoreCanvas.getSecondInput(game).toString());
    if (i == 0)
    {
      HighScoreCanvas.applyState(game, 5);

      // Name and nick are stored and saved even if the upload fails.
      HighScoreCanvas.getPlayerNames(game)[game.selectedSlot][game.selectedRow] = HighScoreCanvas.getFirstInput(game).toString();
      HighScoreCanvas.getPlayerNicks(game)[game.selectedSlot][game.selectedRow] = HighScoreCanvas.getSecondInput(game).toString();
      i = HighScoreCanvas.submitScore(game, game.selectedRow);

      if (i == 0) {
        // The slot is marked editable only after an upload returns 0.
        HighScoreCanvas.getEditable(game)[game.selectedSlot][game.selectedRow] = true;
      }

      game.saveScores();

      if (i == 0) {
        HighScoreCanvas.applyState(game, 2);
      }
    }
    if (i > 0)
      HighScoreCanvas.applyState(game, 7);
    else if (i < 0) {
      HighScoreCanvas.applyState(game, 6);
    }
    game.render();
  }

  @Override
  public final void run()
  {
    try {
      process();
    } catch (Throwable localThrowable) {
      CrashReporter.crashReport(localThrowable);
    }
  }
}
