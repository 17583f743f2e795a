package itx.erp.gui;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * The desktop window: a BrowserStage showing the program's index page. start() blocks until the
 * window is closed; onhidden is called once it is hidden.
 */
public class BrowserApplication extends Application {

  /**
   * Static because JavaFX builds its own instance inside launch, so a value set on any other
   * instance would never reach the window.
   */
  public static EventHandler<WindowEvent> onhidden;

  public void start() {
    // JavaFX allows launch only once per JVM, so start() can be used only once.
    Application.launch(BrowserApplication.class);
  }

  @Override
  public void start(Stage primaryStage) {
    BrowserStage stage = new BrowserStage();
    stage.setOnHidden((WindowEvent evt) -> {
      if (onhidden != null) {
        onhidden.handle(evt);
      }
      // Ends the JavaFX runtime after the handler has run, which lets the launch call in start()
      // return.
      Platform.exit();
    });
    stage.show();
  }

}
