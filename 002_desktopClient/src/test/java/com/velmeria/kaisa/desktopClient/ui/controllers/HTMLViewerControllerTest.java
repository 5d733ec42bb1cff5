/*
 * Checks how the HTML viewer window turns text into links, and that the site link editor fills in
 * the address of a document kind link. Each link test goes through links(), which builds the
 * viewer window and hands it the text. It then polls the web view until the page has loaded and
 * reads every anchor as "href text", joined by "|".
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.JSPositionUtil;

import javafx.concurrent.Worker;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * «Просмотр HTML» текстового атрибута карточки: окно открывается, как в EditableWebView.showHTMLViewer
 */
public class HTMLViewerControllerTest extends ServerTestBase {

    @Test
    public void savedLinkStaysOneAnchorAndPlainAddressBecomesOne() throws Exception {
        // Two entries are expected, joined by "|": the saved anchor keeps its href and text, and
        // the bare address becomes one anchor whose href and text are the same.
        assertEquals("https://archive.example.org/kaluga Архив Калуги|http://example.org/fond http://example.org/fond",
                links("<a href=\"https://archive.example.org/kaluga\" target=\"_self\">Архив Калуги</a> и http://example.org/fond"));
    }

    @Test
    public void plainAddressEndsAtLineBreak() throws Exception {
        // адрес в конце строки: перенос строки и следующая строка в ссылку не входят
        assertEquals("http://example.org/fond http://example.org/fond", links("См. http://example.org/fond\nОпись 2"));
    }

    @Test
    public void siteLinkKeepsAddressOfTemplate() throws Exception {
        // CustomHTMLEditor.editSiteLink над ссылкой на вид документа "Письмо"; site.link.template - "DOCKIND:http://site.example/dockinds/"
        String link = onFx(() -> {
            WindowData window = new WindowBuilder("/fxml/editSiteLink.fxml", "").build();
            EditSiteLinkController controller = (EditSiteLinkController) window.getController();
            // After "link:" the value has five parts separated by semicolons, and the third part,
            // the address, is empty here; the expected value below has it filled with the template
            // prefix followed by the id 2002.
            controller.init(JSPositionUtil.getSiteLinkData(1, "{link:DOCKIND;2002;;self;Письмо}"));
            // Firing the select button produces the new value, so getData is read only after it.
            controller.btnSelect.fire();
            return controller.getData().getNewValue();
        });
        assertEquals("{link:DOCKIND;2002;http://site.example/dockinds/2002;self;Письмо}", link);
    }

    private String links(String text) throws Exception {
        WebView view = onFx(() -> {
            WindowData window = new WindowBuilder("/fxml/htmlviewer.fxml", "HTML").build();
            ((HTMLViewerController) window.getController()).init(text);
            // The web view is taken from the centre of the scene's root BorderPane, so the test
            // relies on that layout of htmlviewer.fxml.
            return (WebView) ((BorderPane) window.getStage().getScene().getRoot()).getCenter();
        });
        Object links = null;
        // Polls up to 500 times at 20 ms, about 10 seconds; if loading never succeeds, links stays
        // null, the method returns null and the equality check fails.
        for (int i = 0; i < 500 && links == null; i++) {
            Thread.sleep(20);
            // Returning null until the load worker reports SUCCEEDED keeps the loop going; after
            // that, the script lists each anchor's resolved href and its text.
            links = onFx(() -> view.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED ? null
                    : view.getEngine().executeScript("Array.from(document.links).map(a => a.href + ' ' + a.textContent).join('|')"));
        }
        return (String) links;
    }
}
