/*
 * Runs a JavaFX window that shows the page named by the erp.weburl system property in a WebView
 * and keeps its size in the app settings. The size is read from app_width and app_height (defaults
 * 1000 by 700) at construction and again each time the window is shown. While the window is
 * showing, listeners write every width or height change back. The listeners are removed on hiding,
 * so repeated show cycles don't add extra copies. On showing, the window also closes the AWT
 * splash screen if one is open.
 */
package itx.erp.gui;

import itx.erp.ErpObjectContainer;
import itx.erp.helper.ErpConfig;

import java.awt.SplashScreen;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class BrowserStage extends Stage {

  protected BorderPane root;
  protected WebView webView;

  public BrowserStage() {

    ErpObjectContainer objectContainer = ErpObjectContainer.getInstance();

    root = new BorderPane();

    String url = System.getProperty("erp.weburl");

    webView = new WebView();
    webView.getEngine().load(url);

    root.setCenter(webView);

    Scene s = new Scene(root);

    setScene(s);

    // Any failure while reading settings is ignored, and the stage keeps its default size.
    try {
      ErpConfig appConfig = objectContainer.getAppConfig();
      Integer width = appConfig.getSettingInt("app_width", 1000);
      Integer height = appConfig.getSettingInt("app_height", 700);
      if (width != null)
        setWidth(width);
      if (height != null)
        setHeight(height);
    } catch (Exception ignored) {
    }

    centerOnScreen();

    // The title carries the container's publicVersion property.
    String pubv = objectContainer.getProperty("publicVersion");
    setTitle("Contractbeheer " + pubv);

    ChangeListener clwidth = new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        try {
          objectContainer.getAppConfig().setSetting("app_width", newValue.intValue());
        } catch (Exception ignored) {
        }
      }
    };
    ChangeListener clheight = new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        try {
          objectContainer.getAppConfig().setSetting("app_height", newValue.intValue());
        } catch (Exception ignored) {
        }
      }
    };

    setOnHiding((WindowEvent event) -> {
      // onShown adds both listeners again, so without this removal each reshow would register
      // another pair.
      widthProperty().removeListener(clwidth);
      heightProperty().removeListener(clheight);
    });

    setOnShown((WindowEvent event) -> {
      Integer width = null, height = null;
      try {
        ErpConfig appConfig = objectContainer.getAppConfig();
        width = appConfig.getSettingInt("app_width", 1000);
        height = appConfig.getSettingInt("app_height", 700);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Missing values, or values below 100, are raised to 100, so a stored width of 40 opens at
      // 100.
      if (width == null || width < 100)
        width = 100;
      if (height == null || height < 100)
        height = 100;

      System.out.println("w/h: " + width + " / " + height);

      // The size is applied before the listeners are attached, so restoring the stored size is not
      // written back as a change.
      this.setWidth(width);
      this.setHeight(height);

      widthProperty().addListener(clwidth);
      heightProperty().addListener(clheight);

      centerOnScreen();

      if (SplashScreen.getSplashScreen() != null) {
        SplashScreen.getSplashScreen().close();
      }

    });

  }

}
