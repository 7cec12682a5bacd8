/*
 * Builds a paged, scrollable settings screen for the chat-overlay client mod. Each PAGES entry is
 * filled by one builder method that lays out labels and widgets on a virtual form, which is then
 * shifted by the scroll offset. Builders never place widgets at screen positions. paragraph,
 * section, row and settingRow advance a shared cursor that records each item's y inside the form,
 * and positionRows maps that to top + y - scroll. Most controls write into the shared ModConfig or
 * the owner's expansion settings as soon as they are used, then call rebuildWidgets so init reruns
 * and labels show the new state. Closing persists both settings stores and restarts the chat
 * sources.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The screen keeps two kinds of state. Layout fields are recomputed on every init. Page-local UI
 * state (drafts, selections, gallery paging, confirmations) survives rebuilds, because init resets
 * only the lists and markers it clears explicitly. The page index is both the switch key in init
 * and the hard-coded target of setPage calls, so PAGES order, the switch cases and those numbers
 * must change together.
 */
final class ConfigScreen extends VersionScreenCompat {
/**
 * Titles in switch order: entry n is built by case n in init and shown through UiText.tr in the
 * header and sidebar. Other methods refer to pages by index, such as setPage(24) for filters, page
 * == 16 for the visual editor and page == 4 for the particle preview, so reordering this array
 * silently redirects those links.
 */
private static final String[] PAGES = {"Conectar canal", "Ventanas 3D", "Plataformas", "Pruebas", "Golpes y efectos", "Social Stream: guía", "Conexiones avanzadas", "Animaciones", "Texto y emotes", "Enviar chat", "Prioridades y cola", "Perfiles", "Diagnóstico y accesibilidad", "HUD", "GIF e imágenes", "Galería", "Editor visual", "Control y narración", "Reglas y plataformas", "Estudio y escenas", "Comunidad", "Estudio interactivo", "Control local y OBS", "Monedas y voz", "Filtros", "Agradecimientos"};
	private final FloatNoteClient owner;
	private final ModConfig c;
	/**
	 * Scrollable widgets, each paired with its y inside the virtual form. positionRows turns that
	 * y into a screen y, and extractRenderState draws only the ones marked visible.
	 */
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Wrapped text blocks with their form y. They are not widgets; extractRenderState draws them
	 * line by line, clipped to the viewport.
	 */
	private final List<Label> labels = new ArrayList<>();
	/**
	 * Header, sidebar and footer buttons placed at absolute coordinates. They ignore scroll and
	 * are drawn after the scissor is disabled.
	 */
	private final List<AbstractWidget> fixed = new ArrayList<>();
	private int page;
	private int x;
	private int formWidth;
	/**
	 * Running y inside the virtual form. Every builder helper adds its own height plus spacing, so
	 * after the page switch it equals the total form height used for maxScroll and the scrollbar
	 * size.
	 */
	private int cursor;
	/**
	 * Pixels the form is shifted up. It is kept across rebuilds of the same page and clamped to
	 * maxScroll in init; setPage and some detail or cancel actions reset it to 0.
	 */
	private int scroll;
	/**
	 * top and bottom bound the scrollable viewport in screen pixels. The scissor, row visibility,
	 * label clipping and the scrollbar all use this band.
	 */
	private int top;
	private int bottom;
	/**
	 * Largest valid scroll: the form height (cursor) minus the viewport height, never below 0. A
	 * value of 0 hides the scrollbar and disables dragging it.
	 */
	private int maxScroll;
	/**
	 * True when the screen is at least 300 px wide. It decides whether page buttons are drawn in a
	 * left column and whether the form is pushed right to make room.
	 */
	private boolean sidebar;
	private int sidebarStep;
	private int sidebarWidth;
	private int sidebarRows;
	/**
	 * First page index shown in the sidebar window, always a multiple of sidebarRows, so the
	 * window moves in whole pages of buttons.
	 */
	private int sidebarStart;
	/**
	 * One-off message for the status line. When it is non-empty it overrides the source or memory
	 * status, and setPage clears it.
	 */
	private String notice = "";
	private String selectedMediaName = "";
	private String draftProfileName = "";
	private String selectedImportFile = "";
	/**
	 * Set by a left click on the scrollbar strip and cleared on any mouse release. While it is
	 * set, drags move the scroll instead of reaching widgets.
	 */
	private boolean draggingScroll;
	private boolean showDeviceGuide;
	/**
	 * First press of the reset button only sets this flag and rebuilds, turning the label into a
	 * confirmation. The reset itself runs only on the second press.
	 */
	private boolean confirmHardReset;

	/**
	 * c refers to the object held in owner.config when the screen is created. Every page builder
	 * edits settings through this field.
	 */
	ConfigScreen(FloatNoteClient owner) {
		super(Component.literal("Chats Flotantes 3D"));
		this.owner = owner;
		this.c = owner.config;
	}

	/**
	 * Opens straight onto a page. The index is not checked, so callers must pass 0 to PAGES.length
	 * - 1, because init reads PAGES[page] for the header label.
	 */
	ConfigScreen(FloatNoteClient owner, int page) {
		this(owner);
		this.page = page;
	}

	/**
	 * Builds the whole screen from scratch. It runs on open, on resize and on every
	 * rebuildWidgets, which many buttons call after changing state so their labels reflect it.
	 */
	@Override
	protected void init() {
		// All lists are cleared because each init re-adds every widget. editorY and previewY go
		// back to -1 so renderExtras does not draw a grid or card preview left over from another
		// page.
		rows.clear();
		labels.clear();
		fixed.clear();
		galleryCells.clear();
		editorY = -1;
		previewY = -1;
		sidebar = width >= 300;
		// Sidebar width is a quarter of the screen clamped to 94..166. At width 800: sidebarWidth
		// = 166, formWidth = min(440, 800 - 214) = 440, and x = (800 - 440 - 166 - 16) / 2 + 182 =
		// 271, which centres sidebar and form together.
		sidebarWidth = Math.max(94, Math.min(166, width / 4));
		formWidth = Math.min(440, width - (sidebar ? sidebarWidth + 48 : 44));
		x = sidebar ? (width - formWidth - sidebarWidth - 16) / 2
				+ sidebarWidth + 16 : (width - formWidth) / 2;
		// The viewport starts below the header buttons (y 29) and the hint line (y 55). It ends 65
		// px above the bottom to leave room for the status text and footer buttons, and is never
		// shorter than 40 px.
		top = 67;
		bottom = Math.max(top + 40, height - 65);
		cursor = 0;
		sidebarStep = 23;
		// Number of page buttons that fit above the arrow row, which takes 27 px. At height 480:
		// bottom = 415, (415 - 67 - 27) / 23 = 13 rows. Page 14 then gives sidebarStart = 14 / 13
		// * 13 = 13, so buttons 13..25 are shown.
		sidebarRows = Math.max(1, Math.min(PAGES.length, (bottom - top - 27) / sidebarStep));
		sidebarStart = page / sidebarRows * sidebarRows;
		// Adding PAGES.length before the modulo keeps the result non-negative, so "<" on page 0
		// goes to (0 + 26 - 1) % 26 = 25, the last page.
		fixedButton("<", x, 29, 25, () -> setPage((page + PAGES.length - 1) % PAGES.length));
		// The wide title button also advances, like ">", and shows the page as a 1-based "n/total"
		// counter.
		fixedButton(page + 1 + "/" + PAGES.length + "  " + UiText.tr(PAGES[page]), x + 29, 29, formWidth - 58,
				() -> setPage((page + 1) % PAGES.length));
		fixedButton(">", x + formWidth - 25, 29, 25, () -> setPage((page + 1) % PAGES.length));
		if (sidebar) {
			for (int i = sidebarStart; i < Math.min(PAGES.length, sidebarStart + sidebarRows); i++) {
				int target = i;
				// The target index is copied into a local so each lambda captures its own page;
				// the loop variable i cannot be captured.
				String label = (page == i ? "▸ " : "") + (i + 1) + ". " + UiText.tr(PAGES[i]);
				fixedButton(label, x - sidebarWidth - 12, top + (i - sidebarStart) * sidebarStep, sidebarWidth,
						() -> setPage(target));
			}
			// Arrows appear only when not every page fits. With 13 rows and sidebarStart 13, ◀
			// jumps to page 12 (whose window starts at 0) and ▶ to (13 + 13) % 26 = 0. From the
			// first window, ◀ wraps to the last page.
			if (sidebarRows < PAGES.length) {
				fixedButton("◀", x - sidebarWidth - 12, bottom - 21, (sidebarWidth - 4) / 2,
						() -> setPage(sidebarStart == 0 ? PAGES.length - 1 : sidebarStart - 1));
				fixedButton("▶", x - sidebarWidth - 10 + (sidebarWidth - 4) / 2, bottom - 21, (sidebarWidth - 4) / 2,
						() -> setPage((sidebarStart + sidebarRows) % PAGES.length));
			}
		}
		// Dispatches to the builder for the current page. Each builder appends rows and labels at
		// cursor, so after this switch cursor holds the form height.
		switch (page) {
			case 0 -> connection();
			case 1 -> windows();
			case 2 -> platforms();
			case 3 -> tests();
			case 4 -> effects();
			case 5 -> social();
			case 6 -> advanced();
			case 7 -> animations();
			case 8 -> textAndEmotes();
			case 9 -> outgoingChat();
			case 10 -> priorities();
			case 11 -> profiles();
			case 12 -> diagnostics();
			case 13 -> hud();
			case 14 -> mediaCommands();
			case 15 -> gallery();
			case 16 -> visualEditor();
			case 17 -> controlOptions();
			case 18 -> ruleOptions();
			case 19 -> studio();
			case 20 -> community();
			case 21 -> activities();
			case 22 -> studioConnections();
			case 23 -> studioVoice();
			case 24 -> messageFilters();
			case 25 -> acknowledgements();
			default -> {
			}
		}
		// With a 348 px viewport (415 - 67) and a 900 px form, maxScroll is 552. Clamping the kept
		// scroll afterwards stops a rebuild that shortened the page from leaving the view past the
		// end.
		maxScroll = Math.max(0, cursor - (bottom - top));
		scroll = Math.min(scroll, maxScroll);
		// Must run after the page builders and after scroll is clamped. Until then every row
		// widget sits at y 0 with an arbitrary visibility.
		positionRows();
		// Footer buttons split the form width with an 8 px gap; the second takes the remainder so
		// odd widths still fill the row.
		int half = (formWidth - 8) / 2;
		fixedButton("Probar en el mundo", x, height - 29, half, () -> {
			owner.demo();
			close();
		});
		fixedButton("Guardar y cerrar", x + half + 8, height - 29, formWidth - half - 8, this::close);
	}

	/**
	 * Sends an expansion action with an empty JSON payload, for actions that need no arguments.
	 */
	private void studioAction(String type) {
		owner.expansionAction(type, new JsonObject());
	}

	/**
	 * Wraps a single string argument in a JSON object under the given key before sending the
	 * action, e.g. video.play with name set to the chosen file.
	 */
	private void studioAction(String type, String key, String value) {
		JsonObject data = new JsonObject();
		data.addProperty(key, value);
		owner.expansionAction(type, data);
	}

	// ---- Estudio interactivo ----
	private void activities() {
		// Page 21 builds interactive-studio controls: feature toggles, game and canvas actions,
		// panel placement and video playback. Game actions run through studioAction and then close
		// the screen so the result is visible in the world.
		section("Estudio interactivo");
		paragraph("Crea actividades locales y animaciones para tu público. Alt + clic derecho mueve los paneles; F4 abre el editor del mundo.");
		button("Abrir editor completo", this::openStudioEditor);
		button("Editar paneles en el mundo", owner::studioOpenEditor);
		paragraph("Los paneles empiezan fijos. En F4 puedes elegirlos de una lista, traerlos al frente y activar seguimiento por separado.");
		toggle("Avatares de espectadores", c.adventure.avatarsEnabled, v -> c.adventure.avatarsEnabled = v);
		toggle("Minijuegos del chat", c.adventure.gamesEnabled, v -> c.adventure.gamesEnabled = v);
		toggle("Lienzo colaborativo", c.adventure.canvasEnabled, v -> c.adventure.canvasEnabled = v);
		toggle("Misiones de comunidad", c.adventure.missionsEnabled, v -> c.adventure.missionsEnabled = v);
		slider("Máximo de avatares", c.adventure.maxAvatars, 1, 16, 1, v -> c.adventure.maxAvatars = (int) v);
		slider("Espera por usuario (ms)", c.adventure.userCooldownMillis, 200, 10000, 200,
				v -> c.adventure.userCooldownMillis = (int) v);
		button("Probar actividades (simulado)", () -> {
			studioAction("demo");
			close();
		});
		button("Carrera", () -> {
			// Starting a game from here switches the games toggle on first, so the action is not
			// blocked by the feature being off. close then saves that change together with the
			// rest.
			c.adventure.gamesEnabled = true;
			studioAction("game.race");
			close();
		});
		button("Jefe cooperativo", () -> {
			c.adventure.gamesEnabled = true;
			studioAction("game.boss");
			close();
		});
		button("Laberinto", () -> {
			c.adventure.gamesEnabled = true;
			studioAction("game.maze");
			close();
		});
		button("Detener juego", () -> studioAction("game.stop"));
		paragraph("Comandos: !join, !run, !answer, !attack, !move y !pixel x y #RRGGBB. Usa el editor completo para crear trivias, misiones y componentes.");
		button("Deshacer píxel", () -> studioAction("canvas.undo"));
		button("Exportar lienzo PNG", () -> studioAction("canvas.export"));
		section("Ubicación de actividades");
		// Panel destination is cycled among four fixed values. The empty first option of
		// choicePicker is also reachable and stores "".
		choicePicker("Destino de paneles", c.expansion.destination,
				List.of("WORLD", "HUD", "BOTH", "OFF"), "WORLD", v -> c.expansion.destination = v);
		toggle("Seguimiento predeterminado de paneles", c.expansion.follow, v -> c.expansion.follow = v);
		paragraph("Este ajuste afecta a los paneles sin una elección propia. En el editor, Fijar aquí y Seguir vista afectan solo al seleccionado.");
		slider("Ancho de paneles", c.expansion.width, 0.5, 8, 0.1, v -> c.expansion.width = v);
		slider("Distancia de paneles", c.expansion.distance, 0.5, 20, 0.1, v -> c.expansion.distance = v);
		slider("Altura de paneles", c.expansion.height, -5, 8, 0.1, v -> c.expansion.height = v);
		slider("Escala de actividades HUD", c.expansion.hudScale, 0.3, 3, 0.1, v -> c.expansion.hudScale = v);
		toggle("Animaciones de línea de tiempo", c.stage.timelinesEnabled, v -> c.stage.timelinesEnabled = v);
		toggle("Escenas según Minecraft", c.stage.contextEnabled, v -> c.stage.contextEnabled = v);
		section("Video MP4 y WebM");
		paragraph("Selecciona FFmpeg para reproducir videos locales. El reproductor limita la resolución y memoria; no incluye el decodificador.");
		// This field writes straight into the expansion video settings rather than ModConfig, so
		// it is persisted by owner.expansion.persist (called on play and on close), not by c.save.
		field("Ejecutable FFmpeg", owner.expansion.settings.video.ffmpegExecutable, 1000, false,
				v -> owner.expansion.settings.video.ffmpegExecutable = v);
		// The chosen video name lives only on this screen and is sent as the name argument of
		// video.play. It survives rebuilds but not reopening the screen.
		field("Archivo de video", studioVideoFile, 200, false, v -> studioVideoFile = v);
		button("Abrir carpeta de videos", () -> openFolder(ChatMedia.folder()));
		button("Reproducir video", () -> {
			// Expansion settings are persisted before the play action is dispatched, so an
			// executable path just typed into the field above is stored first.
			owner.expansion.persist();
			studioAction("video.play", "name", studioVideoFile);
			close();
		});
		button("Pausar video", () -> studioAction("video.pause"));
		button("Continuar video", () -> studioAction("video.resume"));
		button("Detener video", () -> studioAction("video.stop"));
		// The status text is read once while the page is built, so it only changes when the page
		// is rebuilt.
		paragraph(owner.expansion.status());
	}

	/**
	 * Enables the local gateway and persists it before asking for URLs, so a control URL can
	 * exist. When urls() has no "control" entry, a notice is shown instead of opening a browser.
	 */
	private void openStudioEditor() {
		owner.expansion.settings.integration.gatewayEnabled = true;
		owner.expansion.persist();
		String url = owner.expansion.urls().get("control");
		if (url == null) {
			notice = "No se pudo iniciar el panel local";
		} else {
			open(url);
		}
	}

	/**
	 * Builds the explanatory block shared by the device-control page. The toggle button goes
	 * through setPage(page) rather than rebuildWidgets, so showing or hiding the guide also
	 * scrolls back to the top and clears the notice.
	 */
	private void deviceControlGuide() {
		section("Cómo funciona el control desde dispositivos");
		paragraph("El panel web lo sirve tu propio Minecraft. Permite controlar este mod desde el navegador de la PC o desde otro dispositivo de tu red local; no requiere crear una cuenta.");
		paragraph("El panel y el acceso desde otros dispositivos vienen desactivados. Abrir el editor activa el panel para esta PC; el acceso de red local se activa por separado.");
		button(showDeviceGuide ? "Ocultar guía de conexión y privacidad" : "Mostrar guía de conexión y privacidad", () -> {
			showDeviceGuide = !showDeviceGuide;
			setPage(page);
		});
		// While the guide is hidden, only the heading, two paragraphs and the toggle button are
		// laid out, so the rest of the page moves up.
		if (!showDeviceGuide) {
			return;
		}
		paragraph("Puedes cambiar el modo mina, las tarjetas 3D y el HUD, reproducir GIF e imágenes, usar escenas y perfiles, ajustar la presentación y volver a mostrar un mensaje del historial.");
		paragraph("Volver a mostrar un mensaje es una repetición local: no se envía al chat de la plataforma, no duplica el historial y no vuelve a contar donaciones, votos ni eventos.");
		section("Conectar un teléfono o una tablet");
		paragraph("1. Conecta ambos dispositivos a la misma red de confianza. Activa el panel y el acceso de red local, y pulsa Guardar conexiones.");
		paragraph("2. Abre el editor en la PC. Muestra su QR de acceso o copia el enlace para celular, y ábrelo en el navegador del otro dispositivo.");
		paragraph("3. Mantén Minecraft abierto. Los controles se aplican en el juego; para mostrar tarjetas o multimedia debes estar dentro de un mundo.");
		section("Quién puede acceder y cómo desconectarlo");
		paragraph("El enlace y el QR contienen una clave de acceso: quien los tenga y pueda conectar con tu PC puede ver el historial y controlar el estudio. No los muestres en el directo.");
		paragraph("La conexión del panel usa HTTP local, sin cifrado HTTPS. Úsala en una red de confianza. No necesitas abrir puertos del router ni publicar el panel en Internet.");
		paragraph("Desactiva el acceso de red local para impedir conexiones de otros dispositivos, o desactiva el panel por completo. Los enlaces anteriores dejan de servir al reiniciar Minecraft.");
		paragraph("Las conexiones a plataformas, OBS y servicios de voz o asistente siguen los ajustes que tú habilites. Si configuras un servicio externo, los datos necesarios se envían a ese servicio.");
		paragraph("En la web puedes elegir rojo, azul o negro. El rojo es el tema inicial; cada navegador recuerda su elección.");
	}

	// ---- Comunicación ----
	private void studioConnections() {
		// Page 22 edits the expansion's integration options (panel, LAN access, external scene
		// sync, peer sync) and starts with the device guide. Values change in memory right away
		// but only reach disk through persist, via the save button or close.
		IntegrationOptions options = owner.expansion.settings.integration;
		deviceControlGuide();
		section("Control local y OBS");
		toggle("Activar panel local", options.gatewayEnabled, v -> options.gatewayEnabled = v);
		toggle("Permitir celular en la red local", options.lanEnabled, v -> options.lanEnabled = v);
		// The port changes only when the text parses as an integer. Partial or empty input leaves
		// the previous port, so typing a new number keystroke by keystroke updates it as each
		// prefix parses.
		field("Puerto del panel", Integer.toString(options.port), 5, false, v -> {
			try {
				options.port = Integer.parseInt(v);
			} catch (NumberFormatException ignored) {
			}
		});
		// Persists and rebuilds so the URL buttons below query urls() with the new connection
		// settings.
		button("Guardar conexiones", () -> {
			owner.expansion.persist();
			rebuildWidgets();
		});
		button("Abrir editor completo", this::openStudioEditor);
		button("Copiar enlace para OBS", () -> {
			String url = owner.expansion.urls().get("overlay");
			if (url != null) {
				minecraft.keyboardHandler.setClipboard(url);
				notice = "Enlace copiado";
			}
		});
		button("Copiar enlace para celular", () -> {
			// The mobile URL is missing until the panel and LAN access are enabled and saved, so
			// the else branch tells the user which steps to take.
			String url = owner.expansion.urls().get("mobile");
			if (url != null) {
				minecraft.keyboardHandler.setClipboard(url);
				notice = "Enlace copiado";
			} else {
				notice = "Activa el panel y el acceso de red local, y guarda las conexiones.";
			}
		});
		paragraph("El QR está en la pestaña Celular del editor. Los enlaces emparejan el dispositivo con tu mod; se renuevan al reiniciar.");
		toggle("Sincronizar escenas con OBS", options.obsEnabled, v -> options.obsEnabled = v);
		field("Servidor OBS WebSocket", options.obsUrl, 1000, false, v -> options.obsUrl = v);
		field("Contraseña OBS", options.obsPassword, 1000, true, v -> options.obsPassword = v);
		section("Sincronizar con otro streamer");
		toggle("Activar sincronización", options.syncEnabled, v -> options.syncEnabled = v);
		field("URL del otro estudio", options.syncPeerUrl, 1000, false, v -> options.syncPeerUrl = v);
		// Marked secret so the typed value is masked; the label asks for at least 24 characters,
		// but nothing on this screen checks the length.
		field("Clave compartida (24 caracteres mínimo)", options.syncSecret, 200, true, v -> options.syncSecret = v);
		toggle("Compartir mi actividad", options.syncSend, v -> options.syncSend = v);
		toggle("Mostrar actividad del otro estudio", options.syncReceive, v -> options.syncReceive = v);
		paragraph("Cada jugador conserva sus propios chats. Se comparten paneles, resultados y votaciones de la sesión.");
	}

	private void studioVoice() {
		// Page 23 mixes currency display settings in ModConfig with voice and assistant settings
		// in the expansion. The dictation flow keeps its draft text and destination on this screen
		// until it is sent or cancelled.
		CognitiveOptions options = owner.expansion.settings.intelligence;
		section("Monedas de donaciones");
		// Thirteen currency codes, with MXN as the fallback label. A stored code outside this list
		// is still kept and offered by choicePicker.
		choicePicker("Moneda predeterminada", c.currency.currency,
				List.of("MXN", "USD", "EUR", "ARS", "COP", "CLP", "PEN", "BRL", "GBP",
						"CAD", "JPY", "KRW", "AUD"), "MXN", v -> c.currency.currency = v);
		field("Formato regional", c.currency.locale, 30, false, v -> c.currency.locale = v);
		toggle("Mostrar código de moneda", c.currency.showCurrencyCode, v -> c.currency.showCurrencyCode = v);
		slider("Monto de donación de prueba", c.currency.demoAmount, 1, 1000, 1, v -> c.currency.demoAmount = v);
		paragraph("La moneda recibida se conserva. No se convierten cantidades entre monedas.");
		section("Voces gratuitas");
		FreeVoiceOptions voice = owner.expansion.settings.voice;
		choicePicker("Motor de narración", voice.engine, List.of("NATIVE", "SYSTEM", "PIPER"), "NATIVE",
				v -> voice.engine = v);
		field("Voz del sistema", voice.systemVoice, 200, false, v -> voice.systemVoice = v);
		button("Buscar voces del sistema", () -> {
			// The system voice list is refreshed first, then its names are joined into the status
			// line so the user can copy one into the field above.
			FreeVoiceNarrator.refreshWindowsVoices();
			notice = String.join(", ", FreeVoiceNarrator.windowsVoices()
					.stream().map(FreeVoiceNarrator.Voice::name).toList());
		});
		field("Ejecutable Piper", voice.piperExecutable, 1000, false, v -> voice.piperExecutable = v);
		field("Modelo Piper ONNX", voice.piperModel, 1000, false, v -> voice.piperModel = v);
		button("Modelos gratuitos y ajustes", this::openStudioEditor);
		button("Probar voz", () -> {
			// Persists before narrating so the engine and paths just entered are used for the
			// test.
			owner.expansion.persist();
			StudioAudio.narrate(UiText.tr("Hola, esta es una prueba de voz."));
		});
		section("Asistente del chat");
		toggle("Activar asistente", options.assistantEnabled, v -> options.assistantEnabled = v);
		choicePicker("Tipo de servicio", options.apiStyle, List.of("OLLAMA", "COMPATIBLE"), "OLLAMA",
				v -> options.apiStyle = v);
		field("URL del asistente", options.endpoint, 1000, false, v -> options.endpoint = v);
		field("Modelo del asistente", options.model, 200, false, v -> options.model = v);
		field("Clave del asistente", options.apiKey, 1000, true, v -> options.apiKey = v);
		// Summary and question grouping are asynchronous actions; their results appear in the
		// snapshot paragraphs below after "Actualizar resultado" rebuilds the page.
		button("Resumir mensajes recientes", () -> {
			owner.expansion.persist();
			studioAction("intelligence.summary");
		});
		button("Agrupar preguntas", () -> studioAction("intelligence.questions"));
		section("Dictado editable");
		paragraph("V inicia o termina la grabación. Revisa el borrador y pulsa Enviar; nunca se envía automáticamente.");
		toggle("Activar dictado", options.voiceEnabled, v -> options.voiceEnabled = v);
		field("URL de transcripción", options.speechEndpoint, 1000, false, v -> options.speechEndpoint = v);
		field("Modelo de transcripción", options.speechModel, 200, false, v -> options.speechModel = v);
		field("Clave de transcripción", options.speechKey, 1000, true, v -> options.speechKey = v);
		button("Grabar / terminar dictado", () -> {
			owner.expansion.persist();
			studioAction("voice.start");
		});
		button("Cargar transcripción al borrador", () -> {
			// Copies the latest transcription into the local draft and rebuilds, so the draft
			// field below is recreated holding that text.
			voiceDraft = owner.expansion.intelligence.draft();
			rebuildWidgets();
		});
		// Edits here update voiceDraft on each keystroke, so the send button always uses the
		// current text even without a rebuild.
		field("Borrador para enviar", voiceDraft, 2000, false, v -> voiceDraft = v);
		choicePicker("Destino del borrador", voiceDestination,
				List.of("all", "twitch", "kick", "youtube", "facebook", "tiktok"), "all",
				v -> voiceDestination = v);
		button("Enviar borrador", () -> {
			// The draft is sent with its destination in one JSON object, then cleared and the page
			// rebuilt so the field empties. Cancelling clears it the same way after telling the
			// expansion to stop.
			JsonObject data = new JsonObject();
			data.addProperty("destination", voiceDestination);
			data.addProperty("text", voiceDraft);
			owner.expansionAction("voice.send", data);
			voiceDraft = "";
			rebuildWidgets();
		});
		button("Cancelar dictado", () -> {
			studioAction("voice.cancel");
			voiceDraft = "";
			rebuildWidgets();
		});
		button("Actualizar resultado", () -> rebuildWidgets());
		// The status and output values are read from a fresh snapshot each time the page is built.
		// getAsString requires both keys to be present.
		paragraph(owner.expansion.intelligence.snapshot().get("status").getAsString());
		paragraph(owner.expansion.intelligence.snapshot().get("output").getAsString());
		paragraph("El asistente y el dictado usan el servicio local o externo que configures. Las claves se guardan fuera de los perfiles exportados.");
	}

	// ---- Página: galería ----
	private void gallery() {
		// Page 15 switches between the audio gallery and the image gallery with one flag. The
		// image side has a list view and a per-file detail view chosen by galleryDetail.
		button(gallerySounds ? "Galería: audios" : "Galería: GIF e imágenes", () -> {
			gallerySounds = !gallerySounds;
			rebuildWidgets();
		});
		if (gallerySounds) {
			audioGallery();
			return;
		}
		// A non-blank galleryDetail shows only that file's settings plus a back button. Returning
		// clears it and scrolls to the top.
		if (!galleryDetail.isBlank()) {
			button("Volver a la galería", () -> {
				galleryDetail = "";
				scroll = 0;
				rebuildWidgets();
			});
			section(UiText.tr("Ficha del recurso: ") + galleryDetail);
			mediaSettings(galleryDetail);
			return;
		}
		// The search text is stored on each keystroke but only applied by the "Buscar" rebuild,
		// which also resets to the first page so the result does not land past the end.
		field("Buscar por nombre, etiqueta o comando", galleryQuery, 200, false, value -> galleryQuery = value);
		button("Buscar", () -> {
			galleryPage = 0;
			rebuildWidgets();
		});
		choicePicker("Carpeta virtual", galleryFolder, MediaCatalog.folders(c.mediaOptions), "Todas las carpetas",
				value -> {
					galleryFolder = value;
					galleryPage = 0;
					rebuildWidgets();
				});
		toggle("Solo favoritos", galleryFavorites, value -> {
			galleryFavorites = value;
			galleryPage = 0;
			rebuildWidgets();
		});
		button("Actualizar galería", () -> {
			owner.media.reloadCustom();
			rebuildWidgets();
		});
		paragraph("Haz clic en Probar para ver solo la imagen. El sonido aparece debajo de cada miniatura.");
		button("Abrir carpeta de GIF e imágenes", () -> openFolder(ChatMedia.folder()));
		// Items come from the catalog filtered by query, virtual folder and favourites. The list
		// is recomputed on every rebuild, which is why filter changes call rebuildWidgets.
		List<MediaCatalog.Item> items = MediaCatalog.filter(MediaCatalog.list(), c.mediaOptions, galleryQuery,
				galleryFolder, galleryFavorites);
		if (items.isEmpty()) {
			paragraph("No hay coincidencias. Revisa los filtros o abre la carpeta para añadir GIF e imágenes.");
		}
		// Six items per page, rounded up: 13 items give (13 + 5) / 6 = 3 pages, and 0 items still
		// give 1. galleryPage is then clamped so a filter that shrank the list cannot leave an
		// empty page selected.
		int pages = Math.max(1, (items.size() + 5) / 6);
		galleryPage = Math.min(galleryPage, pages - 1);
		button("Página " + (galleryPage + 1) + " / " + pages, () -> {
			galleryPage = (galleryPage + 1) % pages;
			rebuildWidgets();
		});
		// Only items with an empty problem string contribute a command line. Each line is built
		// with the item's saved option, which may be null when the file has never been configured.
		button("Copiar lista de comandos", () -> {
			minecraft.keyboardHandler.setClipboard(String.join("\n", items.stream()
					.filter(item -> item.problem().isEmpty())
					.map(item -> MediaCatalog.command(item, c.mediaOptions.get(item.name()))).toList()));
			notice = "Lista copiada.";
		});
		// Cells are placed from the current cursor, and cursor is only moved past the grid at the
		// end, because smallButton records explicit y values instead of advancing it.
		int start = cursor;
		int cellWidth = (formWidth - 10) / 2;
		List<String> sounds = new ArrayList<>();
		sounds.add("");
		sounds.addAll(CustomEffects.soundFiles());
		// Seis celdas por página, en dos columnas de 245 px de alto
		for (int n = galleryPage * 6; n < Math.min(items.size(), galleryPage * 6 + 6); n++) {
			// Cell n maps to a slot on the page: on page 1, n = 9 gives index 3, column 1 and rowY
			// = start + 245. Both cells of a row share one y.
			MediaCatalog.Item item = items.get(n);
			int index = n - galleryPage * 6;
			int col = index % 2;
			int rowY = start + index / 2 * 245;
			galleryCells.add(new GalleryCell(item, col, rowY, cellWidth));
			// mediaOption creates and stores a default option if the file has none, so showing the
			// gallery adds entries for every listed file.
			MediaOption option = mediaOption(item.name());
			// The sound button shows the WAV/MP3 file when one is set, otherwise the game sound
			// ID, otherwise "Sin sonido".
			smallButton("♪ " + (option.wav.isBlank()
					? option.sound.isBlank() ? UiText.tr("Sin sonido") : option.sound
					: option.wav), col, rowY + 88, cellWidth, () -> {
				// Remembers which file is waiting for a sound and switches to the audio side.
				// audioGallery then shows the picker list instead of its normal controls.
				pendingSoundMedia = item.name();
				gallerySounds = true;
				scroll = 0;
				rebuildWidgets();
			});
			smallButton("Probar", col, rowY + 111, cellWidth, () -> {
				owner.previewCommandMedia(item.file());
				close();
			});
			smallButton("Escuchar audio", col, rowY + 157, cellWidth, () -> {
				owner.media.configure(c.extra);
				CustomEffects.playWav(option.wav, option.volume);
			});
			// Each click adds 0.1 up to 1.0, and a click at full volume wraps to 0: 0.95 becomes
			// 1.0, then 1.0 becomes 0.0. The 0.999 threshold absorbs rounding left by repeated 0.1
			// additions.
			smallButton("Volumen " + Math.round(option.volume * 100.0) + "%", col, rowY + 180, cellWidth, () -> {
				option.volume = option.volume >= 0.999 ? 0.0 : Math.min(1.0, option.volume + 0.1);
				rebuildWidgets();
			});
			smallButton("Ajustes y volumen", col, rowY + 134, cellWidth, () -> {
				galleryDetail = item.name();
				scroll = 0;
				rebuildWidgets();
			});
			smallButton(option.favorite ? "★ Favorito" : "☆ Añadir favorito", col, rowY + 203, cellWidth, () -> {
				option.favorite = !option.favorite;
				rebuildWidgets();
			});
		}
		// Moves cursor past the grid in whole rows of 245 px: 5 items on the last page use (5 + 1)
		// / 2 = 3 rows, 1 item uses 1 row, and an empty list still reserves 1 row.
		cursor = start + Math.max(1, (Math.min(6, items.size() - galleryPage * 6) + 1) / 2) * 245;
		paragraph("Los errores de archivo se muestran en la miniatura. Los permisos de moderador dependen de los datos recibidos; también puedes usar una lista de nombres permitidos.");
	}

	/**
	 * Stores the chosen file as the pending item's WAV and clears its game sound ID, so the chosen
	 * file is the only sound stored on the option. It then ends the pending state and returns to
	 * the image gallery at the top.
	 */
	private void assignGallerySound(String file) {
		MediaOption option = mediaOption(pendingSoundMedia);
		option.wav = file;
		option.sound = "";
		selectedAudio = file;
		pendingSoundMedia = null;
		gallerySounds = false;
		scroll = 0;
		rebuildWidgets();
	}

	/**
	 * Audio side of the gallery. It has two modes: a picker that assigns a sound to a pending
	 * image (pendingSoundMedia set), or a single-audio view with per-file volume and playback.
	 */
	private void audioGallery() {
		section("Audios WAV y MP3");
		button("Abrir carpeta de audios", () -> openFolder(CustomEffects.soundFolder()));
		button("Actualizar galería", () -> {
			notice = "";
			rebuildWidgets();
		});
		paragraph("Elige un audio para escucharlo y ajustar su volumen general. Cada GIF conserva además su volumen individual.");
		List<String> sounds = CustomEffects.soundFiles();
		// In picker mode every listed sound is a button, plus "Sin sonido" (an empty file name)
		// and "Cancelar". Cancel leaves the image's current sound unchanged.
		if (pendingSoundMedia != null) {
			paragraph("Elige un sonido para: " + pendingSoundMedia);
			button("Sin sonido", () -> assignGallerySound(""));
			for (String sound : sounds) {
				button(sound, () -> assignGallerySound(sound));
			}
			button("Cancelar", () -> {
				pendingSoundMedia = null;
				gallerySounds = false;
				scroll = 0;
				rebuildWidgets();
			});
			return;
		}
		if (sounds.isEmpty()) {
			paragraph("No hay audios WAV/MP3 o MP3 dentro del límite configurado.");
			return;
		}
		// Falls back to the first sound when the remembered selection is no longer in the folder,
		// so the volume slider below always refers to a listed file.
		if (!sounds.contains(selectedAudio)) {
			selectedAudio = sounds.get(0);
		}
		choicePicker("Audio seleccionado: ", selectedAudio, sounds, "Sin sonido", value -> {
			selectedAudio = value;
			rebuildWidgets();
		});
		String audio = selectedAudio;
		// Volumes are kept per file name in c.extra.audioVolumes, defaulting to 1.0. Each change
		// is pushed to the media store at once, so the next playback uses it.
		slider("Volumen de este audio", c.extra.audioVolumes.getOrDefault(audio, 1.0), 0, 1, 0.05, v -> {
			c.extra.audioVolumes.put(audio, v);
			owner.media.configure(c.extra);
		});
		button("Escuchar audio", () -> {
			owner.media.configure(c.extra);
			CustomEffects.playWav(audio, 1.0);
			notice = "";
		});
		button("Detener audios", CustomEffects::stopSounds);
		// Removing the entry returns the file to the 1.0 default shown by getOrDefault above.
		button("Restaurar volumen del audio", () -> {
			c.extra.audioVolumes.remove(audio);
			rebuildWidgets();
		});
	}

	/**
	 * Gallery buttons sit in one of two columns, each cellWidth wide with a 10 px gap. They take
	 * an explicit form y and do not advance cursor. The y of 0 in bounds is a placeholder;
	 * positionRows sets the real one.
	 */
	private void smallButton(String label, int column, int rowY, int cellWidth, Runnable action) {
		Button widget = Button.builder(UiText.text(label), b -> action.run())
				.bounds(x + column * (cellWidth + 10), 0, cellWidth, 20).build();
		rows.add(new Row(addRenderableWidget(widget), rowY));
	}

	/**
	 * Thumbnail slots of the current gallery page, filled by gallery and drawn by renderExtras.
	 * init clears it so other pages draw none.
	 */
	private final List<GalleryCell> galleryCells = new ArrayList<>();
	private int galleryPage;
	/**
	 * These indices only ever grow and are reduced with a modulo or clamp where they are used, so
	 * they never need resetting when the number of rules or platforms changes.
	 */
	private int ruleIndex;
	private int styleIndex;
	private int filterPlatformIndex;

	/**
	 * Position of one gallery thumbnail: column 0 or 1, form y of its top and column width, as
	 * used by renderExtras.
	 */
	private record GalleryCell(MediaCatalog.Item item, int column, int y, int width) {
	}

	/**
	 * Form y of the visual editor grid and of the card preview, or -1 when the current page has
	 * none. renderExtras and overEditor check these before drawing or handling input.
	 */
	private int editorY = -1;
	private int previewY = -1;
	/**
	 * Either "HUD", "MINA" or a local media name. It selects which stored position and scale the
	 * visual editor reads and writes.
	 */
	private String editorTarget = "HUD";
	private String bundleFile = "";
	/**
	 * True between a left click on the editor grid and the mouse release. Drags then reposition
	 * the target instead of scrolling.
	 */
	private boolean editingPosition;
	private boolean gallerySounds;
	private String selectedAudio = "";
	private String diagnosticQuery = "";
	private String galleryQuery = "";
	private String galleryFolder = "";
	private String galleryDetail = "";
	private String sceneDraftName = "";
	private boolean galleryFavorites;
	private ProfileBundle.Preview bundlePreview;
	/**
	 * Categories a bundle import will include. All start selected, and the set persists across
	 * rebuilds while the screen stays open.
	 */
	private final EnumSet<ProfileBundle.Category> bundleSelection =
			EnumSet.allOf(ProfileBundle.Category.class);
	private String studioVideoFile = "";
	private String voiceDraft = "";
	private String voiceDestination = "all";
	/**
	 * Media name waiting for a sound chosen in the audio gallery, or null when no choice is
	 * pending.
	 */
	private String pendingSoundMedia;

	/**
	 * Page 17 edits runtime mixer levels, attention hold time, media permissions and cooldowns,
	 * and narration. Most media and narration controls carry reset field names, so each gets a ↺
	 * button.
	 */
	private void controlOptions() {
		AdvancedOptions a = c.extra;
		section("Mezclador de audio");
		slider("Volumen de GIF e imágenes", c.studioRuntime.mediaVolume, 0, 1, 0.05, v -> c.studioRuntime.mediaVolume = v);
		slider("Volumen de avisos", c.studioRuntime.alertVolume, 0, 1, 0.05, v -> c.studioRuntime.alertVolume = v);
		slider("Volumen de donaciones", c.studioRuntime.donationVolume, 0, 1, 0.05, v -> c.studioRuntime.donationVolume = v);
		slider("Volumen de narración", c.studioRuntime.narrationVolume, 0, 1, 0.05, v -> c.studioRuntime.narrationVolume = v);
		slider("Volumen de otros audios durante narración", c.studioRuntime.duckVolume, 0, 1, 0.05, v -> c.studioRuntime.duckVolume = v);
		slider("Máximo de audios simultáneos", c.studioRuntime.maxAudio, 1, 16, 1, v -> c.studioRuntime.maxAudio = (int) v);
		section("Director de atención");
		toggle("Reservar atención para mensajes importantes", c.studioRuntime.attention, v -> c.studioRuntime.attention = v);
		slider("Espera de mensajes normales tras una alerta", c.studioRuntime.priorityHoldSeconds, 0, 15, 0.5,
				v -> c.studioRuntime.priorityHoldSeconds = v);
		section("Pausa de emergencia");
		paragraph("F12 oculta y limpia tarjetas, GIF y partículas, detiene sus sonidos y pausa las apariciones. Pulsa otra vez para continuar. La tecla se cambia en Controles de Minecraft.");
		button("Alternar pausa de emergencia", owner::toggleEmergency);
		section("Permisos y cola de GIF");
		// Cycles EVERYONE → MODERATORS → ALLOWLIST → EVERYONE. Any unrecognised stored value jumps
		// to EVERYONE through nextValue.
		button("Permiso: " + a.mediaPermission, () -> {
			a.mediaPermission = nextValue(a.mediaPermission, "EVERYONE", "MODERATORS", "ALLOWLIST");
			rebuildWidgets();
		});
		field("Usuarios permitidos (separados por comas)", a.mediaAllowedUsers, 2000, false,
				v -> a.mediaAllowedUsers = v);
		slider("Espera global de GIF (segundos)", a.mediaGlobalCooldown, 0, 60, 1, v -> a.mediaGlobalCooldown = v, "extra.mediaGlobalCooldown");
		slider("Espera por usuario (segundos)", a.mediaUserCooldown, 0, 300, 1, v -> a.mediaUserCooldown = v, "extra.mediaUserCooldown");
		slider("GIF simultáneos", a.mediaSimultaneous, 1, 10, 1, v -> a.mediaSimultaneous = (int) v, "extra.mediaSimultaneous");
		toggle("Poner GIF restantes en cola", a.mediaQueue, v -> a.mediaQueue = v, "extra.mediaQueue");
		button("Abrir filtros de usuarios y palabras", () -> setPage(24));
		section("Narración de mensajes");
		button("Narración: " + a.narration, () -> {
			a.narration = nextValue(a.narration, "OFF", "IMPORTANT", "ALL");
			rebuildWidgets();
		});
		paragraph("OFF: desactivada. IMPORTANT: menciones, moderadores y destacados. ALL: todos. Activa también el narrador del sistema de Minecraft; se respeta su disponibilidad.");
		toggle("Leer nombre del usuario", a.narrateUser, v -> a.narrateUser = v, "extra.narrateUser");
		slider("Pausa entre lecturas", a.narrationInterval, 1, 60, 1, v -> a.narrationInterval = v, "extra.narrationInterval");
		slider("Máximo de caracteres narrados", a.narrationMaxCharacters, 30, 1000, 10, v -> a.narrationMaxCharacters = (int) v, "extra.narrationMaxCharacters");
		toggle("Indicadores de mensajes importantes fuera de vista", a.directionIndicators,
				v -> a.directionIndicators = v, "extra.directionIndicators");
		button("Restaurar controles avanzados", () -> {
			// Replaces the whole AdvancedOptions object. That also discards the effect rules,
			// platform styles, filter lists and per-audio volumes that other pages keep in
			// c.extra.
			c.extra = new AdvancedOptions();
			rebuildWidgets();
		});
	}

	/**
	 * Returns the value after current in the list, wrapping at the end. A value not in the list
	 * yields the first one: nextValue("ALL", "OFF", "IMPORTANT", "ALL") gives "OFF", and
	 * nextValue("x", ...) also gives "OFF".
	 */
	private static String nextValue(String current, String... values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(current)) return values[(i + 1) % values.length];
		}
		return values[0];
	}

	/**
	 * Page 24 edits filter lists that apply to all platforms plus separate lists for one platform.
	 * Per-platform lists are kept in maps keyed by the platform enum name.
	 */
	private void messageFilters() {
		AdvancedOptions a = c.extra;
		section("Filtros locales de mensajes");
		paragraph("Ocultan mensajes solo en tu cliente: tarjetas 3D, HUD, modo mina, historial K, narración y medios !gif/!imagen. No borran mensajes de Twitch, Kick, YouTube ni otras plataformas.");
		paragraph("Los mensajes descartados aparecen en Diagnóstico, con el motivo. Las pruebas del mod siguen sin guardarse en K.");
		section("Todas las plataformas");
		field("Usuarios silenciados (comas)", a.blockedUsers, 2000, false, v -> a.blockedUsers = v, "extra.blockedUsers");
		field("Palabras ocultas (comas)", a.blockedWords, 2000, false, v -> a.blockedWords = v, "extra.blockedWords");
		// Only the exact value "CONTAINS" counts as substring mode. Any other stored value is
		// shown as whole-word and switches to "CONTAINS" on the next click.
		button("Coincidencia de palabras: " + ("CONTAINS".equals(a.wordFilterMode) ? "texto contenido" : "palabra o frase completa"), () -> {
			a.wordFilterMode = "CONTAINS".equals(a.wordFilterMode) ? "WHOLE" : "CONTAINS";
			rebuildWidgets();
		}, "extra.wordFilterMode");
		paragraph("Palabra completa evita coincidencias dentro de otra palabra. Texto contenido también busca fragmentos. No distingue mayúsculas ni acentos." );
		toggle("Ocultar mensajes que empiezan con ! o /", a.hideCommands, v -> a.hideCommands = v, "extra.hideCommands");
		slider("Evitar repetidos durante (segundos; 0 desactiva)", a.repeatSeconds, 0, 300, 1, v -> a.repeatSeconds = v, "extra.repeatSeconds");
		section("Solo una plataforma");
		// floorMod keeps the index inside the enum range even for values outside it, so the
		// counter can grow without bound and still select a valid platform.
		Platform platform = Platform.values()[Math.floorMod(filterPlatformIndex, Platform.values().length)];
		button("Plataforma: " + platform.label, () -> {
			filterPlatformIndex++;
			rebuildWidgets();
		});
		String key = platform.name();
		// A blank entry removes the platform's key instead of storing an empty string, so an
		// unused platform leaves no entry in the map. Typing anything puts it back.
		field("Usuarios silenciados solo aquí (comas)", a.platformBlockedUsers.getOrDefault(key, ""), 2000, false,
				value -> {
					if (value.isBlank()) a.platformBlockedUsers.remove(key);
					else a.platformBlockedUsers.put(key, value);
				});
		field("Palabras ocultas solo aquí (comas)", a.platformBlockedWords.getOrDefault(key, ""), 2000, false,
				value -> {
					if (value.isBlank()) a.platformBlockedWords.remove(key);
					else a.platformBlockedWords.put(key, value);
				});
		paragraph("Las listas de esta plataforma se suman a las listas de todas las plataformas.");
		button("Borrar las dos listas de esta plataforma", () -> {
			a.platformBlockedUsers.remove(key);
			a.platformBlockedWords.remove(key);
			rebuildWidgets();
		});
		button("Ver mensajes descartados en Diagnóstico", () -> setPage(12));
	}

	/**
	 * Readable label for a rule trigger. Values without a case, such as the platform names in the
	 * cycle, are returned unchanged and then passed through UiText.tr by the caller.
	 */
	private static String effectMatchLabel(String match) {
		return switch (match) {
			case "MENTION" -> "Mención";
			case "DONATION" -> "Donación o apoyo";
			case "MODERATOR" -> "Moderador";
			case "FEATURED" -> "Destacado";
			case "TEXT" -> "Texto contiene";
			case "EVENT_SUPER_CHAT" -> "Super Chat";
			case "EVENT_SUPER_STICKER" -> "Super Sticker";
			case "EVENT_YOUTUBE_GIFT" -> "Regalo de YouTube";
			case "EVENT_CHEER" -> "Bits";
			case "EVENT_GIFT" -> "Regalo";
			case "EVENT_STARS" -> "Estrellas";
			case "EVENT_SUBSCRIPTION" -> "Suscripción";
			case "EVENT_RENEWAL" -> "Renovación";
			case "EVENT_GIFT_SUBSCRIPTIONS" -> "Suscripciones regaladas";
			case "EVENT_FOLLOW" -> "Nuevo seguidor";
			case "EVENT_RAID" -> "Raid";
			case "EVENT_REWARD" -> "Recompensa";
			case "EVENT_DONATION" -> "Donación";
			default -> match;
		};
	}

	/**
	 * Page 18 edits per-platform card styles and the list of effect rules. One platform and one
	 * rule are shown at a time, chosen by styleIndex and ruleIndex.
	 */
	private void ruleOptions() {
		section("Diseño por plataforma");
		Platform platform = Platform.values()[styleIndex % Platform.values().length];
		button("Plataforma: " + platform.label, () -> {
			styleIndex++;
			rebuildWidgets();
		});
		// style(platform) returns the style object that is edited in place. The lambdas below
		// capture it, so their changes land in c.extra without a lookup.
		AdvancedOptions.PlatformStyle style = c.extra.style(platform);
		toggle("Usar diseño independiente", style.enabled, v -> style.enabled = v);
		button("Tema: " + UiText.tr(CardTheme.parse(style.theme).label), () -> {
			style.theme = CardTheme.parse(style.theme).next().name();
			rebuildWidgets();
		});
		slider("Escala de esta plataforma", style.scale, 0.5, 2, 0.05, v -> style.scale = v);
		slider("Desplazamiento lateral de plataforma", style.side, -5, 5, 0.1, v -> style.side = v);
		slider("Desplazamiento vertical de plataforma", style.up, -4, 4, 0.1, v -> style.up = v);
		paragraph("Colores, partículas y sonidos por plataforma están en Plataformas y Golpes y efectos. Los desplazamientos respetan los límites de altura configurados.");
		section("Reglas de efectos");
		// New rules are capped at 32; beyond that the button does nothing. A new rule becomes the
		// selected one so its editor appears right after the rebuild.
		button("Añadir regla", () -> {
			if (c.extra.rules.size() < 32) {
				c.extra.rules.add(new AdvancedOptions.EffectRule());
				ruleIndex = c.extra.rules.size() - 1;
				rebuildWidgets();
			}
		});
		// Without rules only the add button is shown; the selector and editor below would need a
		// valid index.
		if (c.extra.rules.isEmpty()) {
			return;
		}
		// Clamped because a deletion may leave ruleIndex pointing past the end. After removing the
		// last of 3 rules, index 2 becomes 1.
		ruleIndex = Math.min(ruleIndex, c.extra.rules.size() - 1);
		AdvancedOptions.EffectRule rule = c.extra.rules.get(ruleIndex);
		button("Regla " + (ruleIndex + 1) + " / " + c.extra.rules.size(), () -> {
			ruleIndex = (ruleIndex + 1) % c.extra.rules.size();
			rebuildWidgets();
		});
		toggle("Regla activa", rule.enabled, v -> rule.enabled = v);
		// Triggers are cycled in the order given to nextValue. Platform names between TEXT and the
		// EVENT_ values fall through effectMatchLabel and show as their raw names.
		button("Cuando: " + UiText.tr(effectMatchLabel(rule.match)), () -> {
			rule.match = nextValue(rule.match, "MENTION", "DONATION", "MODERATOR", "FEATURED", "TEXT", "TWITCH",
					"YOUTUBE", "KICK", "TIKTOK", "FACEBOOK", "EVENT_SUPER_CHAT", "EVENT_SUPER_STICKER",
					"EVENT_YOUTUBE_GIFT", "EVENT_CHEER", "EVENT_GIFT", "EVENT_STARS", "EVENT_SUBSCRIPTION",
					"EVENT_RENEWAL", "EVENT_GIFT_SUBSCRIPTIONS", "EVENT_FOLLOW", "EVENT_RAID", "EVENT_REWARD",
					"EVENT_DONATION");
			rebuildWidgets();
		});
		field("Texto que debe contener (para TEXT)", rule.contains, 200, false, v -> rule.contains = v);
		List<String> themes = new ArrayList<>();
		for (CardTheme theme : CardTheme.values()) themes.add(theme.name());
		// The empty choice means no theme override, labelled "Mantener tema". Themes are stored by
		// enum name.
		choicePicker("Tema al coincidir", rule.theme, themes, "Mantener tema", v -> rule.theme = v);
		choicePicker("WAV/MP3 al coincidir", rule.wav, CustomEffects.soundFiles(), "Sin sonido", v -> rule.wav = v);
		choicePicker("GIF o imagen al coincidir", rule.media, localMediaNames(), "Sin imagen", v -> rule.media = v);
		toggle("Destacar mensaje al coincidir", rule.highlight, v -> rule.highlight = v);
		List<String> animations = new ArrayList<>();
		for (ChatAnimation animation : ChatAnimation.values()) animations.add(animation.name());
		choicePicker("Animación de entrada al coincidir", rule.animation, animations, "Mantener animación", v -> rule.animation = v);
		paragraph("Las reglas se evalúan en orden. Los eventos dependen de los metadatos que envía cada conexión. El diagnóstico muestra las coincidencias de esta sesión.");
		// Removes the captured rule object itself, so it works whatever ruleIndex is. The next
		// rebuild clamps the index.
		button("Eliminar esta regla", () -> {
			c.extra.rules.remove(rule);
			rebuildWidgets();
		});
	}

	/**
	 * Section shared by the profiles page for ZIP bundles. A preview must be loaded before the
	 * import controls appear, and the category checkboxes decide what the import takes.
	 */
	private void bundleOptions() {
		section("Paquetes con archivos multimedia");
		paragraph("El ZIP incluye el perfil y archivos locales admitidos, hasta 1 GB de contenido. No incluye sesiones ni contraseñas. No sobrescribe archivos diferentes con el mismo nombre.");
		button("Exportar perfil y archivos en ZIP", () -> {
			try {
				// A successful export shows only the created file name in the status line. Any
				// exception becomes its message through profileError.
				notice = ProfileBundle.exportBundle(c).getFileName().toString();
			} catch (Exception ex) {
				notice = profileError(ex);
			}
		});
		// Choosing another file drops the old preview, so categories counted for one bundle are
		// never imported from a different file.
		choicePicker("Paquete ZIP para importar", bundleFile, ProfileBundle.files(),
				"Selecciona un paquete", value -> {
					bundleFile = value;
					bundlePreview = null;
					rebuildWidgets();
				});
		button("Vista previa del paquete", () -> {
			try {
				bundlePreview = ProfileBundle.preview(bundleFile);
				notice = "";
				rebuildWidgets();
			} catch (Exception ex) {
				bundlePreview = null;
				notice = profileError(ex);
			}
		});
		// Nothing past this point is shown until a preview exists.
		if (bundlePreview == null) return;
		paragraph(UiText.tr("Perfil del paquete: ") + bundlePreview.profileName());
		// Total size in mebibytes with two decimals: 5,242,880 bytes show as "5.00 MB".
		// Locale.ROOT keeps the decimal point independent of the system locale.
		paragraph(UiText.tr("Contenido total: ") + String.format(Locale.ROOT, "%.2f MB", bundlePreview.bytes() / 1024.0 / 1024.0));
		for (ProfileBundle.Category category : ProfileBundle.Category.values()) {
			long count = bundlePreview.count(category);
			if (count == 0) continue;
			// Empty categories are skipped. Each shown category gets a toggle bound to
			// bundleSelection, so unchecking it leaves it out of the import.
			toggle(UiText.tr(category.label) + " (" + count + ")", bundleSelection.contains(category), value -> {
				if (value) bundleSelection.add(category); else bundleSelection.remove(category);
			});
			// At most 8 entries are listed per category, and the remainder is reported as a count:
			// 11 entries show 8 lines plus "Archivos adicionales: 3".
			for (ProfileBundle.Entry entry : bundlePreview.entries().stream()
					.filter(item -> item.category() == category).limit(8).toList()) {
				paragraph(entry.path() + (entry.alreadyExists() ? " · " + UiText.tr("Ya existe localmente") : ""));
			}
			if (count > 8) paragraph(UiText.tr("Archivos adicionales: ") + (count - 8));
			if (category == ProfileBundle.Category.SCENES) {
				for (String scene : bundlePreview.sceneNames()) paragraph("  " + scene);
			}
		}
		paragraph("Solo se importan las categorías seleccionadas. Las escenas se añaden con nombres únicos. Si omites archivos, pueden faltar recursos. Un archivo local diferente con el mismo nombre detiene la importación; nunca se sobrescribe.");
		// After a successful import the custom media, card backgrounds and scenes are reloaded so
		// new files are usable at once. The preview is then dropped, because it no longer matches
		// what is on disk.
		button("Importar selección", () -> {
			try {
				notice = ProfileBundle.importBundle(c, bundleFile, bundleSelection);
				owner.media.reloadCustom();
				CardBackgrounds.reload();
				owner.studioReloadScenes();
				bundlePreview = null;
				rebuildWidgets();
			} catch (Exception ex) {
				notice = profileError(ex);
			}
		});
	}

	/**
	 * Performance and media-quality settings, included at the top of the media commands page.
	 */
	private void qualityOptions() {
		section("Rendimiento automático");
		toggle("Adaptar efectos al rendimiento", c.studioRuntime.autoPerformance,
				v -> c.studioRuntime.autoPerformance = v);
		slider("Objetivo de FPS", c.studioRuntime.targetFps, 20, 144, 1, v -> c.studioRuntime.targetFps = (int) v);
		// The file limit is applied to FileLimits as soon as the slider moves, so localMediaNames
		// and the folder listings use it on the next rebuild.
		slider("Límite por archivo local (MB)", c.extra.fileLimitMb, 16, 256, 16, v -> {
			c.extra.fileLimitMb = (int) v;
			FileLimits.configure(c.extra.fileLimitMb);
		}, "extra.fileLimitMb");
		paragraph("El límite de archivo es independiente de la memoria de texturas. Los WAV y MP3 se reproducen por bloques.");
		section("Calidad y animación completa");
		// Cycles 128 → 256 → 512 → 128; any other stored value restarts at 128.
		button("Resolución: " + c.extra.mediaPixels + " px", () -> {
			c.extra.mediaPixels = c.extra.mediaPixels == 128 ? 256
					: c.extra.mediaPixels == 256 ? 512 : 128;
			rebuildWidgets();
		});
		slider("Fotogramas conservados por GIF", c.extra.mediaFrames, 40, 600, 20,
				v -> c.extra.mediaFrames = (int) v, "extra.mediaFrames");
		slider("Presupuesto de texturas (MB)", c.extra.mediaMemoryMb, 32, 256, 16,
				v -> c.extra.mediaMemoryMb = (int) v, "extra.mediaMemoryMb");
		paragraph("Se reproduce el ciclo completo con muestreo. Límite de archivo configurable, hasta 256 MB; origen de hasta 1024 x 1024 y 3000 fotogramas.");
		// Clamps the config before pushing it to the media store, then reloads custom media so
		// already loaded textures use the new resolution and frame limits.
		button("Aplicar calidad y recargar", () -> {
			c.clamp();
			owner.media.configure(c.extra);
			owner.media.reloadCustom();
		});
	}

	/**
	 * Page 16 puts a 140 px grid in the form where the selected target (HUD, mine panel or one
	 * media file) is shown as a rectangle. Clicking or dragging moves it, and the wheel resizes
	 * it.
	 */
	private void visualEditor() {
		// HUD and MINA always lead the target list, followed by local media names. A selected file
		// that has since disappeared falls back to HUD.
		List<String> targets = new ArrayList<>(List.of("HUD", "MINA"));
		targets.addAll(localMediaNames());
		if (!targets.contains(editorTarget)) editorTarget = "HUD";
		button("Editar: " + editorTarget, () -> {
			editorTarget = targets.get((targets.indexOf(editorTarget) + 1) % targets.size());
			rebuildWidgets();
		});
		paragraph("Arrastra el rectángulo y usa la rueda sobre la cuadrícula para cambiar el tamaño. La cuadrícula representa la pantalla. Para mover y rotar un panel 3D real, usa Alt + clic derecho en el mundo.");
		// Reserves 158 px for the grid drawn by renderExtras: 140 for the grid and 18 of spacing
		// before the buttons.
		editorY = cursor;
		cursor += 158;
		button("Centrar", () -> editorMove(0.5, 0.5));
		// Alignment buttons change only x and pass the current y back through editorMove, which
		// also snaps both to the grid.
		button("Alinear a la izquierda", () -> editorMove(0.08, editorPosition()[1]));
		button("Alinear a la derecha", () -> editorMove(0.85, editorPosition()[1]));
		button("Probar posición", () -> {
			if (editorTarget.equals("HUD") || editorTarget.equals("MINA")) owner.demo();
			else owner.previewCommandMedia(editorTarget);
			close();
		});
		if (!editorTarget.equals("HUD") && !editorTarget.equals("MINA")) {
			// Only media targets have a placement; HUD and the mine panel are positioned by their
			// own settings.
			button("Destino: " + mediaOption(editorTarget).placement, () -> {
				mediaOption(editorTarget).placement = nextPlacement(mediaOption(editorTarget).placement, true);
				rebuildWidgets();
			});
		}
	}

	/**
	 * Returns the target's position as fractions of the screen, 0..1 on each axis. The mine panel
	 * is converted from block offsets: mineSide 1.5 and mineHeight 1.0 give (0.75, 0.25).
	 */
	private double[] editorPosition() {
		if (editorTarget.equals("HUD")) return new double[]{c.hudX, c.hudY};
		if (editorTarget.equals("MINA")) return new double[]{0.5 + c.mineSide / 6.0, 0.5 - c.mineHeight / 4.0};
		MediaOption o = mediaOption(editorTarget);
		return new double[]{o.hudX, o.hudY};
	}

	/**
	 * Snaps x to steps of 1/40 and y to 1/20, then clamps both to 0..1. For x, 0.513 becomes
	 * round(20.52) / 40 = 0.525. For MINA the inverse of editorPosition is stored, so x 0.525
	 * becomes mineSide 0.15.
	 */
	private void editorMove(double nx, double ny) {
		nx = Math.max(0, Math.min(1, Math.round(nx * 40.0) / 40.0));
		ny = Math.max(0, Math.min(1, Math.round(ny * 20.0) / 20.0));
		if (editorTarget.equals("HUD")) {
			c.hudX = nx;
			c.hudY = ny;
		} else if (editorTarget.equals("MINA")) {
			c.mineSide = (nx - 0.5) * 6.0;
			c.mineHeight = (0.5 - ny) * 4.0;
		} else {
			mediaOption(editorTarget).hudX = nx;
			mediaOption(editorTarget).hudY = ny;
		}
	}

	/**
	 * True only on the editor page and inside the grid as clipped to the viewport, so a grid
	 * partly scrolled out of view accepts clicks only on its visible part.
	 */
	private boolean overEditor(double mx, double my) {
		return page == 16 && mx >= x && mx <= x + formWidth && my >= Math.max(top, top + editorY - scroll)
				&& my <= Math.min(bottom, top + editorY - scroll + 140);
	}

	/**
	 * Converts the mouse position to grid fractions: with formWidth 440, a click 110 px from the
	 * left edge gives x 0.25, and one 70 px below the grid top gives y 0.5.
	 */
	private void editorDrag(double mx, double my) {
		editorMove((mx - x) / formWidth, (my - top - editorY + scroll) / 140.0);
	}

	/**
	 * Draws everything that is not a widget or label under the form scissor: card and particle
	 * previews, the supporters list, gallery thumbnails and the editor grid. Each block positions
	 * itself by its stored form y minus scroll.
	 */
	private void renderExtras(GuiGraphicsExtractor context) {
		// Called once per frame before any texture lookups below.
		owner.media.tick();
		long now = System.currentTimeMillis();
		if (previewY >= 0) {
			int py = top + previewY - scroll;
			// The preview is 70 px tall and drawn only while any part of it is inside the
			// viewport.
			if (py + 70 >= top && py < bottom) {
				int accent = c.cardColor(MessagePriority.NORMAL, Platform.TWITCH, now);
				// Card opacity 0..1 becomes an alpha byte: 0.8 gives 204. It is multiplied again
				// by the background opacity for the themed fill.
				int opacity = (int) (255 * c.extra.cardOpacity);
				CardTheme theme = CardTheme.parse(c.cardTheme);
				if (c.cardBackground) {
					// The theme paints in card coordinates centred on the form, with y pointing
					// up. Each rectangle is mirrored around py + 35, the vertical centre of the
					// preview, and shifted to the form centre.
					theme.paint((x1, y1, x2, y2, z, argb) -> context.fill(x + formWidth / 2 + (int) x1,
							py + 35 - (int) y2, x + formWidth / 2 + (int) x2, py + 35 - (int) y1, argb),
							formWidth - 10, 66f, accent, (int) (opacity * c.extra.backgroundOpacity),
							c.highContrast, false);
				}
				Identifier bg = CardBackgrounds.texture(c.cardBackgroundImageFile,
						c.extra.backgroundOpacity * c.extra.cardOpacity);
				if (bg != null && c.cardBackground) HistoryImages.drawRect(context, bg, x + 6, py + 3,
						formWidth - 12, 64);
				// The accent colour's RGB is combined with the card alpha: opacity 204 with accent
				// 0xFF55D9C7 draws 0xCC55D9C7.
				context.text(font, UiText.tr("Vista previa"), x + 18, py + 13, opacity << 24 | accent & 0xFFFFFF);
				context.text(font, UiText.tr("Así se verá tu mensaje"), x + 18, py + 35,
						theme.textColor(Math.max(4, opacity), c.highContrast));
			}
		}
		if (page == 4 && previewY >= 0) {
			Identifier texture = owner.particlePreview();
			if (texture != null) {
				// The particle preview loops: age is the current time modulo the lifetime in ms,
				// never less than 200 ms. A 0.5 s lifetime gives ages from 0 to 0.499 s, then
				// starts over.
				double age = (now % Math.max(200, (int) (c.customParticleLifetime * 1000))) / 1000.0;
				// The drawn size is the configured size times 55, clamped to 5..34 px: 0.2 gives
				// 11 px.
				int size = Math.max(5, Math.min(34, (int) (c.customParticleSize * 55)));
				for (int i = 0; i < Math.min(12, c.hitParticleCount); i++) {
					// Each particle's Random is seeded with its index, so a particle gets the same
					// sample every frame and the preview moves smoothly instead of jittering.
					ParticleDispersion.Sample sample =
							ParticleDispersion.parse(c.particleDispersion)
									.sample(i, Math.min(12, c.hitParticleCount), new Random(i),
											c.customParticleExpansion);
					// Horizontal position is the sample origin plus velocity × age × speed, scaled
					// by 140 px. Vertical also subtracts age² × gravity × 0.1 before scaling by
					// 100 px and flipping the sign, so particles fall over each loop.
					int px = x + formWidth / 2 + (int) ((sample.x() + sample.vx() * age * c.customParticleSpeed) * 140);
					int py = top + previewY - scroll + 35 - (int) ((sample.y()
							+ sample.vy() * age * c.customParticleSpeed - age * age * c.customParticleGravity * 0.1) * 100);
					HistoryImages.draw(context, texture, px - size / 2, py - size / 2, size);
				}
			}
		}
		// The last page draws the supporters list in the 212 px reserved by acknowledgements. The
		// first entry gets a taller, gold-accented row of 62 px; the others get 30 px, with 6 px
		// between rows.
		if (page == PAGES.length - 1) {
			int sy = top + supportersY - scroll;
			for (int index = 0; index < FeaturedStreamer.SUPPORTERS.size(); index++) {
				FeaturedStreamer.Supporter supporter = FeaturedStreamer.SUPPORTERS.get(index);
				boolean first = index == 0;
				int rowHeight = first ? 62 : 30;
				context.fill(x, sy, x + formWidth, sy + rowHeight, first ? 0xFF302719 : 0xFF162A3D);
				context.fill(x, sy, x + (first ? 4 : 2), sy + rowHeight, first ? 0xFFFFCE69 : 0xFF64758B);
				int iconSize = first ? 30 : 20;
				for (int icon = 0; icon < supporter.platforms().size(); icon++) {
					Platform platform = supporter.platforms().get(icon);
					HistoryImages.drawRect(context, Identifier.fromNamespaceAndPath("floatnote",
							"textures/gui/" + platform.name().toLowerCase(Locale.ROOT) + ".png"),
							x + 10 + icon * (iconSize + 4), sy + (rowHeight - iconSize) / 2, iconSize, iconSize);
				}
				// The name starts after the platform icons: each icon beyond the first shifts it
				// by iconSize + 4, so a regular row with two icons places the name at x + 40 + 24.
				int labelX = x + (first ? 50 : 40) + (supporter.platforms().size() - 1) * (iconSize + 4);
				context.text(font, index + 1 + ". " + supporter.name(), labelX, sy + (first ? 18 : 10),
						first ? 0xFFFFD782 : 0xFFF0F4FF);
				if (first) context.text(font, UiText.tr("Primer streamer en usar el mod"), x + 50, sy + 36, 0xFFE2CA9D);
				sy += rowHeight + 6;
			}
		}
		// Each gallery cell is a 233 px panel holding the command label, a 55 px thumbnail and a
		// status line. The buttons that share the cell are ordinary rows placed at offsets 88 to
		// 203.
		for (GalleryCell cell : galleryCells) {
			int py = top + cell.y - scroll;
			int px = x + cell.column * (cell.width + 10);
			// Cells entirely outside the viewport are skipped; the scissor clips the ones partly
			// inside.
			if (py + 231 < top || py > bottom) continue;
			context.fill(px, py, px + cell.width, py + 233, 0xFF162A3D);
			MediaCatalog.Item item = cell.item;
			String status = item.problem();
			if (status.isEmpty()) {
				Identifier image = owner.media.texture(item.source(), now, true);
				if (image != null) {
					// The thumbnail fits a 55 px box while keeping its aspect ratio: a ratio of 2
					// gives 55 × 27, a ratio of 0.5 gives 27 × 55. Either side is at least 1 px.
					double ratio = owner.media.aspectRatio(item.source());
					int iw = (int) Math.max(1, Math.min(55, 55 * ratio));
					int ih = (int) Math.max(1, Math.min(55, 55 / ratio));
					HistoryImages.drawRect(context, image, px + (cell.width - iw) / 2,
							py + 15 + (55 - ih) / 2, iw, ih);
				}
				// When the file loads without a problem, the status line shows the media store's
				// description of it instead of an error.
				status = owner.media.description(item.source());
			}
			context.text(font, font.plainSubstrByWidth(
					MediaCatalog.command(item, c.mediaOptions.get(item.name())), cell.width - 8), px + 4, py + 3, 0xFF78E5D3);
			context.text(font, font.plainSubstrByWidth(UiText.tr(status), cell.width - 8), px + 4, py + 74, 0xFFD2D8E5);
		}
		// Grid of 10 × 10 cells over the form width and 140 px, matching the 1/40 and 1/20
		// snapping only approximately; it is a visual guide.
		if (page == 16 && editorY >= 0) {
			int py = top + editorY - scroll;
			context.fill(x, py, x + formWidth, py + 140, 0xFF081320);
			for (int n = 0; n <= 10; n++) {
				context.fill(x + n * formWidth / 10, py, x + n * formWidth / 10 + 1, py + 140, 0xFF22394A);
				context.fill(x, py + n * 14, x + formWidth, py + n * 14 + 1, 0xFF22394A);
			}
			double[] pos = editorPosition();
			double scale = editorTarget.equals("HUD") ? c.hudScale : editorTarget.equals("MINA") ? c.mineWidth
					: mediaOption(editorTarget).size;
			// The rectangle is 65 × 30 px at scale 1, capped to the form width and 130 px in
			// height. It is then clamped so it stays inside the grid even when centred near an
			// edge.
			int bw = Math.min(formWidth, (int) (65 * scale));
			int bh = Math.min(130, (int) (30 * scale));
			int bx = x + Math.max(0, Math.min(formWidth - bw, (int) (pos[0] * formWidth - bw / 2)));
			int by = py + Math.max(0, Math.min(140 - bh, (int) (pos[1] * 140 - bh / 2)));
			context.fill(bx, by, bx + bw, by + bh, 0xD055887F);
			context.text(font, font.plainSubstrByWidth(editorTarget, bw - 4), bx + 2, by + 3, 0xFFFFFFFF);
		}
	}

	// ---- Página: conexión ----
	private void connection() {
		// Page 0 manages direct public channels: pick a platform, type a channel name, add it, and
		// list saved channels with remove buttons. Platforms that DirectChannelClient does not
		// support get a link to the guide page and a button that opens the channel in the browser
		// instead.
		section("Control desde otro dispositivo");
		paragraph("También puedes manejar el mod desde un navegador: modo mina, GIF, ajustes e historial. Consulta aquí cómo conectar un dispositivo y quién tiene acceso.");
		button("Control desde otro dispositivo", () -> setPage(22));

		section("Canales directos");
		paragraph("Conecta hasta 10 canales públicos de Twitch, Kick o YouTube a la vez. Elige la plataforma y añade cada @usuario.");
		Platform p = Platform.parse(c.quickChannelPlatform);
		button("Plataforma: " + p.label, () -> {
			// Cycles the platform by enum order, wrapping to the first. The value is stored as the
			// enum name and read back through Platform.parse.
			c.quickChannelPlatform = Platform.values()[(p.ordinal() + 1)
					% Platform.values().length].name();
			rebuildWidgets();
		}, "quickChannelPlatform");
		field("Nombre del canal (sin enlace)", c.quickChannelName, 64, false, s -> c.quickChannelName = s,
				"quickChannelName");
		if (DirectChannelClient.supports(p)) {
			button("Añadir canal", () -> {
				// Adding checks the name first, then lets addDirectChannel reject duplicates and
				// anything beyond its limit of 10 (per the message). Only on success is the field
				// cleared, the config saved and the sources restarted.
				if (!ChannelSource.valid(c.quickChannelName)) {
					notice = "Escribe el @usuario del canal, sin espacios ni enlace.";
					return;
				}
				if (!c.addDirectChannel(c.quickChannelPlatform, c.quickChannelName)) {
					notice = "El canal ya está agregado o llegaste al máximo de 10.";
					return;
				}
				c.quickChannelName = "";
				c.save();
				owner.restartSources();
				notice = "Canal agregado.";
				rebuildWidgets();
			});
			paragraph(p == Platform.YOUTUBE
					? "YouTube necesita un directo público con chat activo. Usa el @usuario del canal. Solo se muestran mensajes nuevos."
					: "Lee el chat público sin contraseña ni extensión. Solo aparecen mensajes nuevos; puede haber silencio si nadie escribe.");
		} else {
			paragraph(p.label + " se conecta con Social Stream Ninja. El nombre por sí solo no conecta esta plataforma.");
			button("Configurar Social Stream paso a paso", () -> setPage(5));
			button("Abrir canal en el navegador", () -> {
				if (ChannelSource.valid(c.quickChannelName)) {
					open(ChannelSource.page(p, c.quickChannelName).toString());
				} else {
					notice = "Escribe primero un nombre de canal válido.";
				}
			});
		}

		if (!c.directChannels.isEmpty()) {
			paragraph("Canales guardados: " + c.directChannels.size()
					+ (c.quickChannelMode ? " (activos)" : " (pausados)"));
			// Iterates over a copy, so the remove buttons are built from a fixed list even though
			// their actions change c.directChannels.
			for (DirectChannelEntry entry : List.copyOf(c.directChannels)) {
				button("Quitar " + entry.label(), () -> {
					c.removeDirectChannel(entry.key());
					c.save();
					owner.restartSources();
					rebuildWidgets();
				});
			}
			// Turning saved channels on or off saves and restarts sources at once rather than
			// waiting for close.
			toggle("Conectar canales guardados", c.quickChannelMode, v -> {
				c.quickChannelMode = v;
				c.save();
				owner.restartSources();
			}, "quickChannelMode");
			button("Quitar todos los canales", () -> {
				// Clearing the list also turns channel mode off and empties the name field, then
				// saves and restarts so the old connections stop.
				c.directChannels.clear();
				c.quickChannelMode = false;
				c.quickChannelName = "";
				c.save();
				owner.restartSources();
				rebuildWidgets();
			});
		}
		paragraph("Si la plataforma rechaza la conexión, usa la guía de Social Stream. Estas conexiones públicas pueden cambiar con las actualizaciones de cada servicio.");
		paragraph("Los canales directos activos pausan Streamer.bot y el puente local. Social Stream puede funcionar a la vez si lo activas en Conexiones avanzadas; evita conectar el mismo chat dos veces.");
	}

	// ---- Página: ventanas ----
	private void windows() {
		// Page 1 edits the presentation mode, shader handling, the card preview, card look, size
		// and position, physics and the mine panel. It also links to the more detailed pages.
		presentationModeSelector();
		button("Compatibilidad con shaders: " + c.extra.shaderCompatibility, () -> {
			c.extra.shaderCompatibility = nextValue(c.extra.shaderCompatibility, "AUTO", "ON", "OFF");
			rebuildWidgets();
		});
		paragraph("AUTO detecta Iris u Oculus con shaders activos. ON fuerza capas estándar y reduce halos. OFF conserva el renderizado habitual.");
		paragraph(ShaderCompatibility.status());
		// Reserves 78 px for the live card preview that renderExtras draws at previewY.
		previewY = cursor;
		cursor += 78;
		slider("Opacidad de las tarjetas", c.extra.cardOpacity, 0, 1, 0.05, v -> c.extra.cardOpacity = v, "extra.cardOpacity");
		slider("Opacidad del fondo 3D", c.extra.backgroundOpacity, 0, 1, 0.05, v -> c.extra.backgroundOpacity = v, "extra.backgroundOpacity");
		toggle("Marcos RGB continuos", c.extra.rgbFrames, v -> c.extra.rgbFrames = v, "extra.rgbFrames");
		slider("Duración del ciclo RGB (segundos)", c.extra.rgbSeconds, 0.5, 60, 0.5, v -> c.extra.rgbSeconds = v, "extra.rgbSeconds");
		toggle("Físicas: rebote", c.extra.bounce, v -> {
			c.extra.bounce = v;
			// Turning bounce on also turns on grab physics. Turning it off leaves grab physics as
			// it was.
			if (v) c.grabPhysics = true;
		}, "extra.bounce");
		slider("Rebotes antes de perder velocidad", c.extra.freeBounces, 0, 100, 1, v -> c.extra.freeBounces = (int) v, "extra.freeBounces");
		slider("Velocidad conservada después (0.7 = 70%)", c.extra.bounceDecay, 0.1, 0.95, 0.05, v -> c.extra.bounceDecay = v, "extra.bounceDecay");
		button("Editor visual de posiciones", () -> setPage(16));
		button("Reglas y plataformas", () -> setPage(18));
		button("Configurar HUD", () -> setPage(13));
		button("GIF e imágenes del chat", () -> setPage(14));
		button("Configurar animaciones", () -> setPage(7));
		button("Tamaño del texto y emotes", () -> setPage(8));
		button("Prioridad de mensajes y cola", () -> setPage(10));
		button("Perfiles de configuración (F6)", () -> setPage(11));
		button("Diagnóstico y accesibilidad", () -> setPage(12));
		section("Apariencia de las tarjetas");
		toggle("Mostrar mensajes", c.enabled, v -> c.enabled = v, "enabled");
		toggle("Dibujar fondo de las tarjetas", c.cardBackground, v -> c.cardBackground = v, "cardBackground");
		toggle("Seguir al jugador conservando dirección (F9)", c.follow, v -> c.follow = v, "follow");
		paragraph("Al seguirte, cada tarjeta conserva la dirección del mundo donde apareció y permanece exactamente a la distancia configurada. Girar la cabeza no la mueve a otra dirección.");
		toggle("Posición aleatoria frente al jugador", c.randomPlacement, v -> c.randomPlacement = v, "randomPlacement");
		toggle("Dentro del seguimiento: mirar al jugador", c.facePlayer, v -> c.facePlayer = v, "facePlayer");
		paragraph("Activado: la cara de la tarjeta se orienta hacia tu jugador mientras te sigue. Desactivado: conserva el ángulo con el que apareció.");
		paragraph("Para dejar la tarjeta completamente fija en el mundo, desactiva Seguir al jugador.");
		toggle("Destruir con clic izquierdo (F10)", c.attack, v -> c.attack = v, "attack");
		toggle("Mostrar iconos de plataforma", c.showLogos, v -> c.showLogos = v, "showLogos");
		toggle("Mostrar nombre del canal entre corchetes", c.showChannelName, v -> c.showChannelName = v, "showChannelName");
		// The theme is read once per build. The button stores the next theme and rebuilds so the
		// label and description paragraph follow it.
		CardTheme theme = CardTheme.parse(c.cardTheme);
		button("Tema de tarjetas: " + UiText.tr(theme.label), () -> {
			c.cardTheme = theme.next().name();
			rebuildWidgets();
		}, "cardTheme");
		paragraph(theme.description);
		paragraph("Pulsa el botón para cambiar entre diez temas. Probar en el mundo muestra el tema elegido.");
		paragraph("Imagen de fondo PNG para tarjetas 3D. La imagen sustituye los adornos internos del tema y conserva el borde.");
		choicePicker("Fondo PNG de tarjetas", c.cardBackgroundImageFile, CardBackgrounds.files(),
				"Usar fondo del tema", v -> c.cardBackgroundImageFile = v, "cardBackgroundImageFile");
		button("Abrir carpeta de fondos PNG", () -> openFolder(CardBackgrounds.folder()));
		button("Actualizar fondos PNG", () -> {
			CardBackgrounds.reload();
			rebuildWidgets();
		});
		paragraph("Copia fondos PNG de hasta 2048 x 2048. El límite por archivo se configura en GIF e imágenes (hasta 256 MB).");
		section("Tamaño y posición");
		slider("Duración en segundos", c.durationSeconds, 1, 30, 1, v -> c.durationSeconds = (int) v, "durationSeconds");
		slider("Máximo de ventanas", c.maxWindows, 1, 100, 1, v -> c.maxWindows = (int) v, "maxWindows");
		slider("Distancia en bloques", c.distance, 1, 12, 0.1, v -> c.distance = v, "distance");
		slider("Anchura en bloques", c.width, 0.6, 4, 0.05, v -> c.width = v, "width");
		slider("Desplazamiento vertical", c.verticalOffset, -3, 3, 0.1, v -> c.verticalOffset = v, "verticalOffset");
		slider("Altura mínima relativa", c.spawnMinHeight, -8, 8, 0.1, v -> c.spawnMinHeight = v, "spawnMinHeight");
		slider("Altura máxima relativa", c.spawnMaxHeight, -8, 8, 0.1, v -> c.spawnMaxHeight = v, "spawnMaxHeight");
		paragraph("La altura se mide desde tus ojos. Si no hay espacio entre los límites, los mensajes esperan en la cola.");
		section("Movimiento y físicas");
		toggle("Físicas al soltar con Alt + clic derecho", c.grabPhysics, v -> c.grabPhysics = v, "grabPhysics");
		slider("Ligereza de las físicas", c.grabLightness, 0, 1, 0.05, v -> c.grabLightness = v, "grabLightness");
		toggle("Patear tarjetas caídas al caminar o con clic derecho", c.kickGroundedCards, v -> c.kickGroundedCards = v,
				"kickGroundedCards");
		slider("Fuerza de la patada", c.kickStrength, 0.1, 1, 0.05, v -> c.kickStrength = v, "kickStrength");
		toggle("Conservar tarjetas lanzadas", c.keepThrownCards, v -> c.keepThrownCards = v, "keepThrownCards");
		toggle("Golpe elimina tarjetas fijadas", c.pinnedDismissOnHit, v -> c.pinnedDismissOnHit = v,
				"pinnedDismissOnHit");
		paragraph("Alt + clic derecho mueve una tarjeta. J alterna entre seguir la mirada y quedar fija en el mundo. R devuelve el panel a su posición inicial.");
		paragraph("P coloca y fija la tarjeta apuntada; Shift + P coloca todas. L fija o libera su duración; Shift + L afecta a todas. Las teclas se cambian en Controles.");
		paragraph("Alt + rueda cambia tamaño; Ctrl + rueda gira; Alt + Ctrl + rueda acerca o aleja.");
		section("Modo mina");
		toggle("Dibujar fondo del modo mina", c.mineBackground, v -> c.mineBackground = v, "mineBackground");
		choicePicker("Fondo PNG del modo mina", c.mineBackgroundImageFile, CardBackgrounds.files(),
				"Usar fondo del tema", v -> c.mineBackgroundImageFile = v, "mineBackgroundImageFile");
		slider("Opacidad del fondo del modo mina", c.mineBackgroundOpacity, 0, 1, 0.05, v -> c.mineBackgroundOpacity = v, "mineBackgroundOpacity");
		// Cycles the mine theme by enum order; an unparseable stored value is handled by
		// CardTheme.parse.
		button("Tema del modo mina: " + c.mineTheme, () -> {
			c.mineTheme = CardTheme.values()[(CardTheme.parse(c.mineTheme).ordinal() + 1)
					% CardTheme.values().length].name();
			rebuildWidgets();
		}, "mineTheme");
		paragraph("El modo mina tiene su propio fondo. Su proporción se ajusta a la imagen PNG seleccionada.");
		// The label reflects the current mode. Pressing it switches to the other view through
		// selectPresentationMode, which saves and rebuilds.
		button(c.mineMode ? "Modo mina activo; volver a tarjetas 3D" : "Activar modo mina", () -> selectPresentationMode(c.mineMode
				? PresentationMode.View.WORLD
				: PresentationMode.View.MINE));
		paragraph("M alterna entre modo mina y tarjetas normales. Puedes cambiar la tecla en Controles.");
		slider("Modo mina: lateral (izquierda / derecha)", c.mineSide, -4, 4, 0.1, v -> c.mineSide = v, "mineSide");
		slider("Modo mina: altura", c.mineHeight, -3, 3, 0.1, v -> c.mineHeight = v, "mineHeight");
		slider("Modo mina: anchura", c.mineWidth, 0.7, 3, 0.1, v -> c.mineWidth = v, "mineWidth");
		slider("Modo mina: mensajes visibles", c.mineMessages, 2, 12, 1, v -> c.mineMessages = (int) v, "mineMessages");
	}

	// ---- Página: plataformas ----
	private void platforms() {
		// Page 2 holds only the platform enable toggles. Three of them carry reset field names and
		// so get a ↺ button; the other two do not.
		paragraph("Elige qué plataformas pueden mostrar mensajes y aparecer en las pruebas. Activar una plataforma no conecta su canal.");
		toggle("Kick", c.kick, v -> c.kick = v);
		toggle("YouTube", c.youtube, v -> c.youtube = v, "youtube");
		toggle("TikTok", c.tiktok, v -> c.tiktok = v);
		toggle("Facebook", c.facebook, v -> c.facebook = v, "facebook");
		toggle("Twitch", c.twitch, v -> c.twitch = v, "twitch");
	}

	// ---- Página: pruebas ----
	private void tests() {
		// Page 3 configures periodic test batches and offers one-off local test actions. The
		// donation test closes the screen so its result shows in the world.
		section("Mensajes de prueba");
		paragraph("Simula un chat grande sin cuentas ni conexión. Las ventanas llevan la marca PRUEBA. F7 activa o desactiva las tandas periódicas.");
		toggle("Pruebas periódicas (F7)", c.testMode, v -> c.testMode = v, "testMode");
		toggle("Incluir una donación ficticia por tanda", c.testDonations, v -> c.testDonations = v, "testDonations");
		slider("Mensajes por tanda", c.testBatchSize, 1, 50, 1, v -> c.testBatchSize = (int) v, "testBatchSize");
		slider("Intervalo en segundos", c.testIntervalSeconds, 0.25, 120, 0.25, v -> c.testIntervalSeconds = v, "testIntervalSeconds");
		button("Probar una donación ficticia ahora", () -> {
			owner.demoDonation();
			close();
		});
		paragraph("La donación simulada es una PRUEBA LOCAL: no se recibe dinero ni se publica nada. Las pruebas no se guardan en el historial K.");
		button("Borrar ventanas de prueba", owner::clearDemoWindows);
		paragraph("Pulsa Probar en el mundo para generar una tanda. Las tandas periódicas se pausan mientras este menú está abierto. El máximo de ventanas se ajusta para admitir una tanda completa.");
	}

	// ---- Página: efectos ----
	private void effects() {
		// Page 4 reserves the same 78 px preview band as page 1. Because page == 4, renderExtras
		// also animates the hit particles over it.
		previewY = cursor;
		cursor += 78;
		section("Partículas");
		List<String> uploadedParticles = CustomEffects.particleFiles();
		// The built-in particle IDs come first, followed by the files found in the particle
		// folder. choicePicker adds the empty entry before them.
		List<String> particleFiles = new ArrayList<>();
		particleFiles.add(FeaturedStreamer.WHITE_CROW_PARTICLE);
		particleFiles.add(FeaturedStreamer.CROW_PLUMA_PARTICLE);
		particleFiles.add(FeaturedStreamer.CHIIBRITA_PARTICLE);
		particleFiles.add(FeaturedStreamer.MULTIMEX_PARTICLE);
		particleFiles.add(FeaturedStreamer.PANFLINA_PARTICLE);
		particleFiles.add(FeaturedStreamer.TECNIKERO_PARTICLE);
		particleFiles.addAll(uploadedParticles);
		toggle("Partículas al golpear", c.hitParticles, v -> c.hitParticles = v, "hitParticles");
		toggle("Usar PNG incluidos por plataforma", c.bundledParticles, v -> c.bundledParticles = v, "bundledParticles");
		paragraph("Se incluyen tus cinco partículas para Twitch, YouTube, Kick, TikTok y Facebook. Un PNG propio sustituye a la incluida. Desactiva esta opción para usar el tipo de partícula de Minecraft cuando no haya PNG elegido.");
		paragraph("El PNG general se usa en todas las plataformas sin PNG específico, incluso si tienen un PNG incluido. Si una plataforma muestra el dibujo de otra, revisa el PNG general y el PNG de esa plataforma.");
		// Clearing the general PNG and every platform PNG makes the bundled per-platform images
		// the fallback again, and bundled particles are switched back on.
		button("Restaurar las cinco partículas incluidas", () -> {
			c.customParticleFile = "";
			c.customParticleTwitchFile = "";
			c.customParticleYoutubeFile = "";
			c.customParticleKickFile = "";
			c.customParticleTiktokFile = "";
			c.customParticleFacebookFile = "";
			c.bundledParticles = true;
			rebuildWidgets();
		});
		field("Tipo de partícula (DUST, PARTICLE_GRASS o minecraft:flame)", c.hitParticleType, 100, false, v -> c.hitParticleType = v, "hitParticleType");
		paragraph("PNG propios detectados: " + uploadedParticles.size() + ". Las imágenes incluidas se recortan y todas se reducen a un máximo de 128 x 128 al renderizar.");
		paragraph(FeaturedStreamer.WHITE_CROW + ", " + FeaturedStreamer.CHIIBRITA + ", " + FeaturedStreamer.MULTIMEX + ", " + FeaturedStreamer.PANFLINA + " y " + FeaturedStreamer.TECNIKERO + " también están disponibles como PNG general o por plataforma.");
		choicePicker("PNG general", c.customParticleFile, particleFiles, "Usar incluidas por plataforma", v -> c.customParticleFile = v, "customParticleFile");
		choicePicker("PNG para Twitch", c.customParticleTwitchFile, particleFiles, "Usar PNG general o incluido", v -> c.customParticleTwitchFile = v, "customParticleTwitchFile");
		choicePicker("PNG para YouTube", c.customParticleYoutubeFile, particleFiles, "Usar PNG general o incluido", v -> c.customParticleYoutubeFile = v, "customParticleYoutubeFile");
		choicePicker("PNG para Kick", c.customParticleKickFile, particleFiles, "Usar PNG general o incluido", v -> c.customParticleKickFile = v, "customParticleKickFile");
		choicePicker("PNG para TikTok", c.customParticleTiktokFile, particleFiles, "Usar PNG general o incluido", v -> c.customParticleTiktokFile = v, "customParticleTiktokFile");
		choicePicker("PNG para Facebook", c.customParticleFacebookFile, particleFiles, "Usar PNG general o incluido", v -> c.customParticleFacebookFile = v, "customParticleFacebookFile");
		paragraph("Apariencia del PNG incluido o personalizado");
		slider("Brillo", c.customParticleBrightness, 0.0, 5.0, 0.1, v -> c.customParticleBrightness = v, "customParticleBrightness");
		slider("Resplandor", c.customParticleGlow, 0.0, 2.0, 0.1, v -> c.customParticleGlow = v, "customParticleGlow");
		slider("Saturación", c.customParticleSaturation, 0.0, 2.0, 0.05, v -> c.customParticleSaturation = v, "customParticleSaturation");
		slider("Cambio de tono (grados)", c.customParticleHue, -180.0, 180.0, 5.0, v -> c.customParticleHue = v, "customParticleHue");
		slider("Opacidad", c.customParticleOpacity, 0.05, 1.0, 0.05, v -> c.customParticleOpacity = v, "customParticleOpacity");
		paragraph("Movimiento del PNG personalizado");
		slider("Tamaño", c.customParticleSize, 0.03, 0.8, 0.01, v -> c.customParticleSize = v, "customParticleSize");
		slider("Duración en segundos", c.customParticleLifetime, 0.1, 3.0, 0.1, v -> c.customParticleLifetime = v, "customParticleLifetime");
		slider("Velocidad", c.customParticleSpeed, 0.0, 2.0, 0.05, v -> c.customParticleSpeed = v, "customParticleSpeed");
		slider("Expansión de partículas", c.customParticleExpansion, 0.0, 5.0, 0.1, v -> c.customParticleExpansion = v, "customParticleExpansion");
		slider("Gravedad", c.customParticleGravity, 0.0, 2.0, 0.05, v -> c.customParticleGravity = v, "customParticleGravity");
		button("Abrir carpeta de partículas PNG", () -> openFolder(CustomEffects.particleFolder()));
		button("Actualizar lista de PNG y WAV/MP3", () -> {
			owner.reloadCustomEffects();
			rebuildWidgets();
		});
		button("Previsualizar las cinco partículas", () -> {
			owner.previewParticles();
			close();
		});
		// The dispersion pattern is saved right away, unlike the sliders around it, and the
		// rebuild refreshes the label.
		button("Dispersión: " + UiText.tr(ParticleDispersion.parse(c.particleDispersion).label), () -> {
			c.particleDispersion = ParticleDispersion.parse(c.particleDispersion).next().name();
			c.save();
			rebuildWidgets();
		}, "particleDispersion");
		slider("Cantidad de partículas", c.hitParticleCount, 0, 24, 1, v -> c.hitParticleCount = (int) v, "hitParticleCount");
		section("Sonidos");
		List<String> soundFiles = CustomEffects.soundFiles();
		toggle("Sonido al aparecer", c.spawnSound, v -> c.spawnSound = v, "spawnSound");
		choicePicker("WAV/MP3 de aparición", c.customSpawnSoundFile, soundFiles, "Ninguno (usar sonido de Minecraft)", v -> c.customSpawnSoundFile = v, "customSpawnSoundFile");
		// playWav returns whether playback started, and the notice reports which case happened.
		button("Probar WAV/MP3 de aparición", () -> notice = CustomEffects.playWav(c.customSpawnSoundFile, c.spawnSoundVolume)
				? "Reproduciendo WAV/MP3 de aparición."
				: "WAV/MP3 ausente o incompatible; se usará el sonido de Minecraft.");
		field("Sonido de aparición (ej. minecraft:entity.experience_orb.pickup)", c.spawnSoundType, 100, false, v -> c.spawnSoundType = v, "spawnSoundType");
		slider("Volumen de aparición", c.spawnSoundVolume, 0, 1, 0.05, v -> c.spawnSoundVolume = v, "spawnSoundVolume");
		paragraph("Opcional: cada plataforma puede usar un sonido de aparición distinto. Vacío usa el sonido general. El WAV/MP3 tiene prioridad sobre el sonido de Minecraft.");
		field("Sonido Twitch", c.spawnSoundTwitch, 100, false, v -> c.spawnSoundTwitch = v, "spawnSoundTwitch");
		choicePicker("WAV/MP3 Twitch", c.spawnWavTwitch, soundFiles, "Usar WAV/MP3 general", v -> c.spawnWavTwitch = v, "spawnWavTwitch");
		field("Sonido YouTube", c.spawnSoundYoutube, 100, false, v -> c.spawnSoundYoutube = v, "spawnSoundYoutube");
		choicePicker("WAV/MP3 YouTube", c.spawnWavYoutube, soundFiles, "Usar WAV/MP3 general", v -> c.spawnWavYoutube = v, "spawnWavYoutube");
		field("Sonido Kick", c.spawnSoundKick, 100, false, v -> c.spawnSoundKick = v, "spawnSoundKick");
		choicePicker("WAV/MP3 Kick", c.spawnWavKick, soundFiles, "Usar WAV/MP3 general", v -> c.spawnWavKick = v, "spawnWavKick");
		field("Sonido TikTok", c.spawnSoundTiktok, 100, false, v -> c.spawnSoundTiktok = v, "spawnSoundTiktok");
		choicePicker("WAV/MP3 TikTok", c.spawnWavTiktok, soundFiles, "Usar WAV/MP3 general", v -> c.spawnWavTiktok = v, "spawnWavTiktok");
		field("Sonido Facebook", c.spawnSoundFacebook, 100, false, v -> c.spawnSoundFacebook = v, "spawnSoundFacebook");
		choicePicker("WAV/MP3 Facebook", c.spawnWavFacebook, soundFiles, "Usar WAV/MP3 general", v -> c.spawnWavFacebook = v, "spawnWavFacebook");
		toggle("Sonido al golpear", c.hitSound, v -> c.hitSound = v, "hitSound");
		choicePicker("WAV/MP3 del golpe", c.customHitSoundFile, soundFiles, "Ninguno (usar sonido de Minecraft)", v -> c.customHitSoundFile = v, "customHitSoundFile");
		button("Probar WAV/MP3 del golpe", () -> notice = CustomEffects.playWav(c.customHitSoundFile, c.hitSoundVolume)
				? "Reproduciendo WAV/MP3 del golpe."
				: "WAV/MP3 ausente o incompatible; se usará el sonido de Minecraft.");
		button("Abrir carpeta de sonidos WAV/MP3", () -> openFolder(CustomEffects.soundFolder()));
		field("Sonido del golpe (ej. minecraft:block.amethyst_block.hit)", c.hitSoundType, 100, false, v -> c.hitSoundType = v, "hitSoundType");
		slider("Volumen del golpe", c.hitSoundVolume, 0, 1, 0.05, v -> c.hitSoundVolume = v, "hitSoundVolume");
		paragraph("Se aceptan nombres con espacios. PNG de hasta 4096 x 4096, ajustado a 128 x 128. Sonidos WAV PCM o MP3. Límite por archivo configurable hasta 256 MB.");
		paragraph("Activa Destruir con clic izquierdo en Ventanas 3D o pulsa F10. Apunta a una tarjeta y golpéala para quitarla.");
	}

	// ---- Página: animaciones ----
	private void animations() {
		// Page 7 picks the entry, exit and hit animations and their durations. The pickers change
		// their own labels in place, so changing an animation does not rebuild the page.
		paragraph("Elige por separado cómo aparece y cómo desaparece cada mensaje. Pulsa cada selector para cambiar de efecto.");
		animationPicker("Entrada", c.entryAnimation, v -> c.entryAnimation = v, "entryAnimation");
		slider("Duración de entrada (segundos)", c.entryAnimationSeconds, 0.05, 2, 0.05, v -> c.entryAnimationSeconds = v, "entryAnimationSeconds");
		animationPicker("Salida", c.exitAnimation, v -> c.exitAnimation = v, "exitAnimation");
		slider("Duración de salida (segundos)", c.exitAnimationSeconds, 0.05, 2, 0.05, v -> c.exitAnimationSeconds = v, "exitAnimationSeconds");
		toggle("Animar salida al golpear", c.animateOnHit, v -> c.animateOnHit = v, "animateOnHit");
		hitAnimationPicker();
		slider("Duración de reacción al golpe", c.hitAnimationSeconds, 0.1, 1, 0.05, v -> c.hitAnimationSeconds = v, "hitAnimationSeconds");
		paragraph("La duración total de la tarjeta incluye ambas transiciones. Cada una ocupa como máximo la mitad de su vida para evitar que se empalmen.");
		paragraph("Los cambios se aplican a mensajes nuevos. Prueba con el botón inferior. Sin animación en Entrada y Salida hace que aparezcan y desaparezcan al instante.");
		paragraph("Al golpear, el sonido y las partículas se activan inmediatamente. Desactiva Animar salida al golpear si quieres quitar la tarjeta al instante.");
	}

	// ---- Página: texto y emotes ----
	private void textAndEmotes() {
		// Page 8 edits text wrapping and size limits and emote sources. The two buttons that
		// reload custom media refresh the media store before opening its folder or showing its
		// status.
		paragraph("Las tarjetas crecen en altura y ajustan el texto en varias líneas. Los mensajes muy largos se muestran en páginas, sin recortar su contenido (hasta 2048 caracteres).");
		toggle("Ampliar ancho según el texto", c.autoSize, v -> c.autoSize = v, "autoSize");
		slider("Anchura máxima en bloques", c.maxCardWidth, 0.6, 6, 0.1, v -> c.maxCardWidth = v, "maxCardWidth");
		slider("Tamaño de letra", c.textSize, 8, 36, 1, v -> c.textSize = v, "textSize");
		slider("Líneas por página", c.maxTextLines, 2, 20, 1, v -> c.maxTextLines = (int) v, "maxTextLines");
		toggle("Dar más tiempo a mensajes largos", c.autoReadingTime, v -> c.autoReadingTime = v, "autoReadingTime");
		paragraph("El tiempo de lectura automático puede ampliar la vida de la tarjeta hasta 120 segundos. Los cambios de tamaño se aplican a mensajes nuevos.");
		toggle("Emojis Unicode en color", c.unicodeEmoji, v -> c.unicodeEmoji = v, "unicodeEmoji");
		toggle("Emotes y stickers de plataformas", c.platformEmotes, v -> c.platformEmotes = v, "platformEmotes");
		toggle("7TV del canal de Twitch", c.sevenTVEmotes, v -> c.sevenTVEmotes = v, "sevenTVEmotes");
		toggle("Emotes y stickers personalizados", c.customEmotes, v -> c.customEmotes = v, "customEmotes");
		toggle("Reproducir GIF animados", c.animatedEmotes, v -> c.animatedEmotes = v, "animatedEmotes");
		slider("Tamaño de stickers", c.stickerSize, 16, 64, 2, v -> c.stickerSize = (int) v, "stickerSize");
		paragraph("Personalizados: usa :saludo: con saludo.png o saludo.gif. Hasta 1024 x 1024 y límite configurable de hasta 256 MB en GIF e imágenes.");
		button("Abrir carpeta de personalizados", () -> {
			owner.media.reloadCustom();
			openFolder(ChatMedia.folder());
		});
		button("Recargar personalizados", () -> {
			owner.media.reloadCustom();
			notice = owner.media.status;
		});
		button("Probar texto largo, emojis y sticker", () -> {
			owner.richDemo();
			close();
		});
		paragraph("Las imágenes remotas se cargan en segundo plano. Si una imagen falta, se muestra su nombre. 7TV se carga al conectar Twitch por nombre. Social Stream necesita enviar la imagen del emote o sticker.");
	}

	// ---- Ayudantes ----
	private void animationPicker(String label, String value, Consumer<String> set, String fieldName) {
		// The selected value lives in a one-element array, so the click handler can move to the
		// next enum constant, store its name and relabel the button without rebuilding. An
		// unparseable stored value starts wherever ChatAnimation.parse maps it.
		paragraph(label);
		ChatAnimation[] current = {ChatAnimation.parse(value)};
		settingRow(Button.builder(UiText.text(current[0].label), b -> {
			current[0] = ChatAnimation.values()[(current[0].ordinal() + 1)
					% ChatAnimation.values().length];
			set.accept(current[0].name());
			b.setMessage(UiText.text(current[0].label));
		}).bounds(x, 0, formWidth, 20).build(), fieldName);
	}

	/**
	 * Same in-place cycling as animationPicker, but hard-wired to c.hitAnimation and the
	 * HitAnimation enum.
	 */
	private void hitAnimationPicker() {
		paragraph("Reacción al golpe");
		HitAnimation[] current = {HitAnimation.parse(c.hitAnimation)};
		settingRow(Button.builder(UiText.text(current[0].label), b -> {
			current[0] = HitAnimation.values()[(current[0].ordinal() + 1)
					% HitAnimation.values().length];
			c.hitAnimation = current[0].name();
			b.setMessage(UiText.text(current[0].label));
		}).bounds(x, 0, formWidth, 20).build(), "hitAnimation");
	}

	// ---- Página: Social Stream ----
	private void social() {
		// Page 5 walks through linking a dock session: paste a dock address or bare ID, then
		// switch the sources to it. A YouTube preview checks whether the display side works on its
		// own.
		paragraph("Para TikTok, Facebook o varios chats. Puedes usar Social Stream Ninja Desktop o su extensión del navegador.");
		paragraph("1. Abre Social Stream Ninja. Si ya tienes la app de escritorio, no necesitas instalar la extensión. Si todavía no lo tienes, usa la página oficial.");
		button("Abrir página de instalación", () -> open("https://socialstream.ninja/"));
		paragraph("2. En Desktop: Fuentes y Configuración > Añadir nueva fuente. Elige la plataforma y tu canal. Con la extensión, abre el chat en ese navegador. Comprueba que el Dock recibe mensajes.");
		paragraph("3. En los ajustes de Social Stream abre Mecánica - Connections & Integrations (en otras versiones: Global settings > Mechanics). Activa estas DOS opciones:");
		paragraph("Habilitar remote API control of extension");
		paragraph("Enviar mensajes al dock a través del servidor en lugar de P2P. En inglés: Send chat messages to API server.");
		paragraph("4. Abre el Dock de Social Stream. Copia su dirección completa del navegador y pégala aquí con Ctrl+V. También se admite únicamente el ID que va después de session=.");
		field("Enlace del Dock o ID de sesión", c.socialStreamSession, 2048, true, s -> c.socialStreamSession = s, "socialStreamSession");
		button("Usar Social Stream y conectar", () -> {
			// SocialSession.parse pulls the session ID out of a full address or accepts a bare ID.
			// An empty result means nothing usable was pasted.
			String id = SocialSession.parse(c.socialStreamSession);
			if (id.isEmpty()) {
				notice = "Pega el enlace https://socialstream.ninja/dock.html?session=TU_ID";
				return;
			}
			// Stores only the parsed ID and makes this the sole active source by turning off
			// channel mode and the other two sources. It then saves and restarts so the change
			// applies at once.
			c.socialStreamSession = id;
			c.quickChannelMode = false;
			c.socialStream = true;
			c.streamerBot = false;
			c.localBridge = false;
			c.save();
			owner.restartSources();
			notice = "";
		});
		paragraph("5. Espera un mensaje nuevo del directo. El contador de abajo confirma su llegada. Conectado al servidor solo confirma el enlace con Social Stream, no que la extensión ya esté capturando chat.");
		button("Probar pantalla de YouTube", () -> {
			// The preview is refused with a specific notice when YouTube or message display is
			// turned off, since the preview card would not appear.
			if (!c.youtube) {
				notice = "YouTube está desactivado en F8 > Plataformas.";
			} else if (!c.enabled) {
				notice = "Mostrar ventanas está desactivado en F8 > Ventanas 3D.";
			} else {
				owner.previewSocialYoutube();
				close();
			}
		});
		paragraph("Esta prueba es local. Si aparece la pantalla, pero el contador de YouTube sigue en 0 cuando hay mensajes reales, revisa que Social Stream envíe esos mensajes al servidor API.");
		button("Abrir mi Dock", () -> {
			String id = SocialSession.parse(c.socialStreamSession);
			if (id.isEmpty()) {
				notice = "Pega primero el enlace o ID de tu sesión.";
			} else {
				open("https://socialstream.ninja/dock.html?session=" + id);
			}
		});
		paragraph("Si el contador no cambia: revisa las dos opciones del paso 3, que el ID sea el mismo del Dock y que la pestaña del chat siga abierta. El ID funciona como una clave: no lo muestres en directo.");
		button("Abrir ayuda oficial de la API", () -> open("https://github.com/steveseguin/social_stream/blob/main/api.md"));
	}

	// ---- Página: chat saliente ----
	private void outgoingChat() {
		// Page 9 configures sending typed chat to an external chat service. The destination button
		// stores the enum's API name, not its label.
		paragraph("Envía desde el chat de Minecraft a Social Stream Ninja. Los comandos /fn se procesan solo en tu cliente y no se envían al servidor del juego.");
		paragraph("Comandos: /fn kick Hola, /fn youtube Hola, /fn tiktok Hola, /fn facebook Hola, /fn twitch Hola o /fn all Hola.");
		paragraph("Necesitas una sesión activa de Social Stream, control remoto de API habilitado y poder escribir en el chat de cada plataforma. Enviar a una plataforma puede depender de la versión de Social Stream.");
		button("Abrir configuración de Social Stream", () -> setPage(5));
		toggle("Enviar el chat normal a Social Stream", c.directChatMode, v -> c.directChatMode = v, "directChatMode");
		ChatDestination current = ChatDestination.parse(c.directChatDestination);
		// An unknown or missing stored destination is treated as ALL both for the label and as the
		// starting point of the cycle.
		if (current == null) current = ChatDestination.ALL;
		ChatDestination selected = current;
		button("Destino del chat normal: " + selected.label, () -> {
			c.directChatDestination = ChatDestination.values()[(selected.ordinal() + 1)
					% ChatDestination.values().length].apiName;
			rebuildWidgets();
		}, "directChatDestination");
		paragraph("Con este modo activo, los mensajes normales que escribas se envían al destino elegido y no aparecen en el chat del servidor. Los comandos con / siguen funcionando normalmente. Usa /fn mode off para volver al chat de Minecraft.");
		paragraph("También puedes cambiar el destino con /fn mode kick, youtube, tiktok, facebook, twitch o all. /fn mode muestra el destino actual.");
		paragraph("La confirmación de la API solo confirma que recibió la solicitud. Comprueba en el chat de la plataforma si se publicó.");
	}

	private void priorities() {
		// Page 10 edits priority handling, the mention name, and the colours and sounds for each
		// message category. Colour fields allow 7 characters, enough for #RRGGBB.
		paragraph("Los mensajes importantes pasan primero por la cola visual. Todos los mensajes recibidos siguen disponibles en el historial K aunque la cola se llene.");
		toggle("Priorizar menciones, moderadores, destacados y apoyos", c.priorityMessages, v -> c.priorityMessages = v, "priorityMessages");
		field("Nombre que debe contar como mención (vacío: tu usuario de Minecraft)", c.mentionName, 32, false, v -> c.mentionName = v, "mentionName");
		// The queue count is read when the page is built; the button below rebuilds the page to
		// refresh it.
		paragraph("Cola visual actual: " + owner.queuedCards() + " mensajes. Las tarjetas normales esperan a que haya un espacio libre; un mensaje importante puede ocupar el sitio de una tarjeta normal.");
		button("Actualizar contador de cola", () -> rebuildWidgets());
		paragraph("Colores: escribe # seguido de seis dígitos hexadecimales. Los bordes y nombres usan este color.");
		field("Color Twitch", c.twitchColor, 7, false, v -> c.twitchColor = v, "twitchColor");
		field("Color YouTube", c.youtubeColor, 7, false, v -> c.youtubeColor = v, "youtubeColor");
		field("Color Kick", c.kickColor, 7, false, v -> c.kickColor = v, "kickColor");
		field("Color TikTok", c.tiktokColor, 7, false, v -> c.tiktokColor = v, "tiktokColor");
		field("Color Facebook", c.facebookColor, 7, false, v -> c.facebookColor = v, "facebookColor");
		field("Color de menciones", c.mentionColor, 7, false, v -> c.mentionColor = v, "mentionColor");
		field("Color de moderadores", c.moderatorColor, 7, false, v -> c.moderatorColor = v, "moderatorColor");
		field("Color de destacados", c.featuredColor, 7, false, v -> c.featuredColor = v, "featuredColor");
		field("Color de apoyos y donaciones", c.donationColor, 7, false, v -> c.donationColor = v, "donationColor");
		toggle("Brillo animado en donaciones", c.donationGlow, v -> c.donationGlow = v, "donationGlow");
		field("Segundo color de donaciones", c.donationGlowColor, 7, false, v -> c.donationGlowColor = v, "donationGlowColor");
		paragraph("Sonidos al aparecer: usa identificadores de Minecraft o de un paquete de recursos instalado.");
		field("Sonido de menciones", c.mentionSound, 100, false, v -> c.mentionSound = v, "mentionSound");
		field("Sonido de moderadores", c.moderatorSound, 100, false, v -> c.moderatorSound = v, "moderatorSound");
		field("Sonido de destacados", c.featuredSound, 100, false, v -> c.featuredSound = v, "featuredSound");
		field("Sonido de donaciones", c.donationSound, 100, false, v -> c.donationSound = v, "donationSound");
		List<String> wavs = CustomEffects.soundFiles();
		paragraph("Opcional: un WAV/MP3 propio sustituye al sonido de Minecraft para su categoría.");
		choicePicker("WAV/MP3 de menciones", c.mentionWav, wavs, "Usar sonido de Minecraft", v -> c.mentionWav = v, "mentionWav");
		choicePicker("WAV/MP3 de moderadores", c.moderatorWav, wavs, "Usar sonido de Minecraft", v -> c.moderatorWav = v, "moderatorWav");
		choicePicker("WAV/MP3 de destacados", c.featuredWav, wavs, "Usar sonido de Minecraft", v -> c.featuredWav = v, "featuredWav");
		choicePicker("WAV/MP3 de donaciones", c.donationWav, wavs, "Usar sonido de Minecraft", v -> c.donationWav = v, "donationWav");
		button("Abrir carpeta de sonidos WAV/MP3", () -> openFolder(CustomEffects.soundFolder()));
		slider("Volumen de mensajes importantes", c.prioritySoundVolume, 0, 1, 0.05, v -> c.prioritySoundVolume = v, "prioritySoundVolume");
		button("Probar los cuatro tipos", () -> {
			owner.previewPriorities();
			close();
		});
		paragraph("La categoría depende de los datos que envíe cada fuente. Las menciones se detectan en el texto; moderación, destacados y donaciones requieren metadatos de la plataforma o de Social Stream.");
	}

	// ---- Página: perfiles ----
	private void profiles() {
		// Page 11 combines ZIP bundles with JSON profile management: switch, create, export and
		// import.
		bundleOptions();
		paragraph("F6 cambia de perfil en el mundo. Cada perfil guarda las opciones visuales, el HUD, los GIF, los sonidos y las partículas. Los cambios de F8 se guardan en el perfil activo.");
		paragraph("Perfil activo: " + c.activeProfile);
		// Iterates over a copy of the profile names, so switching profiles inside a button cannot
		// disturb this loop.
		for (String name : List.copyOf(c.profiles.keySet())) {
			button("Usar perfil: " + name, () -> {
				c.switchProfile(name);
				c.save();
				rebuildWidgets();
			});
		}
		field("Nombre del nuevo perfil", draftProfileName, 40, false, value -> draftProfileName = value);
		// Creation failures arrive as IllegalArgumentException and are shown through profileError.
		// The draft name is cleared only on success, so a rejected name stays in the field.
		button("Crear perfil con ajustes actuales", () -> {
			try {
				String created = ProfileExchange.create(c, draftProfileName);
				draftProfileName = "";
				notice = "Perfil creado: " + created;
				rebuildWidgets();
			} catch (IllegalArgumentException ex) {
				notice = profileError(ex);
			}
		});
		// A successful export selects the new file as the import choice, so it is preselected in
		// the picker below.
		button("Exportar perfil activo", () -> {
			try {
				Path exported = ProfileExchange.exportProfile(c, c.activeProfile);
				selectedImportFile = exported.getFileName().toString();
				notice = "Perfil exportado: " + selectedImportFile;
				rebuildWidgets();
			} catch (IOException | IllegalArgumentException ex) {
				notice = profileError(ex);
			}
		});
		List<String> exports = ProfileExchange.availableExports();
		if (!exports.isEmpty()) {
			// Falls back to the first export when the remembered file is gone; the button then
			// cycles through the list, wrapping at the end.
			if (!exports.contains(selectedImportFile)) selectedImportFile = exports.get(0);
			button("Archivo de perfil: " + selectedImportFile, () -> {
				selectedImportFile = exports.get((exports.indexOf(selectedImportFile) + 1) % exports.size());
				rebuildWidgets();
			});
			button("Importar archivo como perfil nuevo", () -> {
				try {
					String imported = ProfileExchange.importProfile(c, selectedImportFile);
					notice = "Perfil importado: " + imported;
					rebuildWidgets();
				} catch (IOException | IllegalArgumentException ex) {
					notice = profileError(ex);
				}
			});
		}
		button("Abrir carpeta de perfiles", () -> openFolder(ProfileExchange.folder()));
		paragraph("Los perfiles exportados son archivos JSON de ajustes visuales. Copia un archivo a esta carpeta para importarlo; los canales y contraseñas quedan fuera.");
	}

	/**
	 * Turns any exception into status text, using a generic message when the exception has none.
	 */
	private static String profileError(Exception ex) {
		return ex.getMessage() == null ? "No se pudo procesar el perfil." : ex.getMessage();
	}

	/**
	 * Page 12 offers the two-step full reset, a searchable decision log, per-platform counters and
	 * accessibility toggles.
	 */
	private void diagnostics() {
		section("Restablecimiento completo");
		paragraph("Restablece conexiones, perfiles, escenas y ajustes privados. Se crea una copia recuperable antes de borrar ajustes. Tus PNG, GIF y audios permanecen en sus carpetas.");
		// The first press only arms the confirmation. The second press, with the label changed,
		// runs hardResetSettings; the cancel button below disarms it.
		button(confirmHardReset ? "Confirmar restablecimiento completo" : "Restablecer toda la configuración", () -> {
			if (!confirmHardReset) {
				confirmHardReset = true;
				rebuildWidgets();
			} else {
				hardResetSettings();
			}
		});
		if (confirmHardReset) {
			paragraph("Esta acción desconecta las fuentes y restaura los valores iniciales. El historial y los recuerdos no se borran.");
			button("Cancelar restablecimiento", () -> {
				confirmHardReset = false;
				rebuildWidgets();
			});
		}
		button("Abrir carpeta de copias de seguridad", () -> openFolder(ConfigPaths
				.configDir().resolve("chats-flotantes-3d-backups")));

		section("Registro de decisiones");
		field("Buscar en diagnóstico", diagnosticQuery, 100, false, value -> diagnosticQuery = value);
		button("Actualizar registro", () -> rebuildWidgets());
		List<String> decisions = owner.studioDiagnostics();
		// Case-insensitive substring match using Locale.ROOT lowercasing. An empty query matches
		// every line.
		List<String> filtered = decisions.stream()
				.filter(decision -> decision.toLowerCase(Locale.ROOT).contains(diagnosticQuery.toLowerCase(Locale.ROOT))).toList();
		paragraph("Se muestran hasta 20 decisiones recientes. Puedes copiar el registro completo para revisarlo.");
		// Only the first 20 matching lines are laid out. The copy button takes the full unfiltered
		// log instead.
		for (String line : filtered.subList(0, Math.min(20, filtered.size()))) {
			paragraph(line);
		}
		button("Copiar registro completo", () -> {
			minecraft.keyboardHandler.setClipboard(String.join("\n", owner.studioDiagnostics()));
			notice = "Registro copiado.";
		});
		button("Reproducir sesión de prueba", () -> {
			owner.replayStudioTest();
			close();
		});

		paragraph("Contadores de esta sesión. Recibidos: mensajes que llegaron al mod. Mostrados: tarjetas creadas. Omitidos: el último motivo aparece entre paréntesis. Los mensajes de una cola llena permanecen en K.");
		// Each platform gets a counter line; the direct-channel line is added only when the owner
		// returns a non-blank status for it.
		for (Platform p : Platform.values()) {
			paragraph(owner.diagnosticLine(p));
			String directStatus = owner.sourceDiagnosticLine(p);
			if (!directStatus.isBlank()) {
				paragraph("  Canal directo: " + directStatus);
			}
		}
		paragraph(owner.unknownDiagnosticLine());
		paragraph("Cola visual: " + owner.queuedCards() + ". Estado: " + owner.sourceStatus());
		button("Actualizar diagnóstico", () -> rebuildWidgets());
		button("Probar pantalla de YouTube", () -> {
			owner.previewSocialYoutube();
			close();
		});
		paragraph("Si YouTube muestra mensajes en el Dock pero Recibidos sigue en cero, revisa que Social Stream envíe el chat al servidor API de la misma sesión. Si Omitidos aumenta, el último motivo indica qué revisar.");
		toggle("Alto contraste de tarjetas", c.highContrast, v -> c.highContrast = v, "highContrast");
		// Edits the same c.textSize as the slider on page 8, so both pages show and change one
		// value.
		slider("Tamaño de texto accesible", c.textSize, 8, 36, 1, v -> c.textSize = v, "textSize");
		toggle("Narrar mensaje seleccionado en K", c.narratorOnSelect, v -> c.narratorOnSelect = v, "narratorOnSelect");
		paragraph("Con la narración activa, habilita también el narrador de Minecraft, abre K y haz clic en un mensaje. Seleccionarlo siempre lo resalta.");
	}

	/**
	 * Page 13 edits the HUD view: position and size as screen fractions and pixels, message count
	 * and duration, and its background colour or PNG.
	 */
	private void hud() {
		button("Editor visual de posiciones", () -> setPage(16));
		section("Vista de mensajes");
		presentationModeSelector();
		paragraph("Las posiciones X/Y del HUD se miden como porcentaje de la pantalla.");
		toggle("Mostrar icono de plataforma en HUD", c.hudShowPlatform, v -> c.hudShowPlatform = v, "hudShowPlatform");
		slider("HUD: posición horizontal", c.hudX, 0, 1, 0.01, v -> c.hudX = v, "hudX");
		slider("HUD: posición vertical", c.hudY, 0, 1, 0.01, v -> c.hudY = v, "hudY");
		slider("HUD: ancho en píxeles", c.hudWidth, 140, 700, 10, v -> c.hudWidth = (int) v, "hudWidth");
		slider("HUD: escala", c.hudScale, 0.5, 2.5, 0.05, v -> c.hudScale = v, "hudScale");
		slider("HUD: mensajes visibles", c.hudMaxMessages, 1, 15, 1, v -> c.hudMaxMessages = (int) v, "hudMaxMessages");
		slider("HUD: duración en segundos", c.hudDurationSeconds, 1, 120, 1, v -> c.hudDurationSeconds = (int) v, "hudDurationSeconds");
		section("Fondo del HUD");
		field("Color de fondo (#RRGGBB)", c.hudBackgroundColor, 7, false, v -> c.hudBackgroundColor = v, "hudBackgroundColor");
		slider("Opacidad del fondo", c.hudBackgroundOpacity, 0, 1, 0.05, v -> c.hudBackgroundOpacity = v, "hudBackgroundOpacity");
		choicePicker("Fondo PNG del HUD", c.hudBackgroundImageFile, CardBackgrounds.files(), "Usar color configurado", v -> c.hudBackgroundImageFile = v, "hudBackgroundImageFile");
		button("Abrir carpeta de fondos PNG", () -> openFolder(CardBackgrounds.folder()));
		button("Actualizar fondos PNG", () -> {
			CardBackgrounds.reload();
			rebuildWidgets();
		});
	}

	/**
	 * Page 14 groups media quality options, chat command settings and per-file settings for one
	 * file picked from the local media folder.
	 */
	private void mediaCommands() {
		button("Abrir galería de GIF e imágenes", () -> setPage(15));
		button("Permisos y narración", () -> setPage(17));
		button("Filtros de usuarios y palabras", () -> setPage(24));
		button("Editor visual de posiciones", () -> setPage(16));
		qualityOptions();
		section("Comandos del chat");
		paragraph("Los espectadores pueden escribir !gif nombre o !imagen nombre. El archivo aparece sin tarjeta; debe existir en la carpeta de imágenes.");
		toggle("Permitir !gif y !imagen", c.mediaCommandsEnabled, v -> c.mediaCommandsEnabled = v, "mediaCommandsEnabled");
		button("Ubicación predeterminada: " + c.mediaDefaultPlacement, () -> {
			c.mediaDefaultPlacement = nextPlacement(c.mediaDefaultPlacement, false);
			rebuildWidgets();
		}, "mediaDefaultPlacement");
		slider("Duración global en segundos", c.mediaDurationSeconds, 1, 60, 1, v -> c.mediaDurationSeconds = v, "mediaDurationSeconds");
		slider("Tamaño global de las imágenes", c.mediaSize, 0.4, 4, 0.05, v -> c.mediaSize = v, "mediaSize");
		button("Abrir carpeta de GIF e imágenes", () -> openFolder(ChatMedia.folder()));
		button("Actualizar lista de GIF e imágenes", () -> {
			owner.media.reloadCustom();
			rebuildWidgets();
		});
		List<String> names = localMediaNames();
		paragraph("Archivos locales detectados: " + names.size());
		paragraph("Se aceptan GIF, PNG, JPG y WebP dentro del límite configurado (hasta 256 MB).");
		if (names.isEmpty()) {
			return;
		}
		// Keeps a valid selection when files are added or removed, falling back to the first name.
		// It is copied to a local so the lambdas below keep the name shown on this build.
		if (!names.contains(selectedMediaName)) {
			selectedMediaName = names.get(0);
		}
		String name = selectedMediaName;
		button("Archivo seleccionado: " + name, () -> {
			selectedMediaName = names.get((names.indexOf(selectedMediaName) + 1) % names.size());
			rebuildWidgets();
		});
		button("Probar este GIF o imagen", () -> {
			owner.previewCommandMedia(name);
			close();
		});
		mediaSettings(name);
	}

	private void mediaSettings(String name) {
		// Shared editor for one media file's options, used by the media page and the gallery
		// detail view. The option is created on demand and edited in place, so every change is
		// stored under the file name right away.
		MediaOption option = mediaOption(name);
		section("Ajustes de este archivo");
		toggle("Favorito", option.favorite, value -> option.favorite = value);
		field("Etiquetas (separadas por comas)", option.tags, 200, false, value -> option.tags = value);
		field("Carpeta virtual (no mueve el archivo)", option.folder, 40, false, value -> option.folder = value);
		field("Nombre del comando (vacío: nombre del archivo)", option.alias, 96, false, value -> option.alias = value);
		paragraph("Usa un nombre único. Los alias repetidos no se ejecutan. El nombre original sigue disponible.");
		// A duration of 0 means the global media duration is used; the slider allows up to 300 s
		// per file.
		slider("Duración de este recurso (0: global)", option.durationSeconds, 0, 300, 1,
				value -> option.durationSeconds = value);
		button("Ubicación de este archivo: " + option.placement, () -> {
			option.placement = nextPlacement(option.placement, true);
			rebuildWidgets();
		});
		slider("Posición HUD horizontal", option.hudX, 0, 1, 0.01, v -> option.hudX = v);
		slider("Posición HUD vertical", option.hudY, 0, 1, 0.01, v -> option.hudY = v);
		slider("Posición 3D lateral", option.worldSide, -5, 5, 0.1, v -> option.worldSide = v);
		slider("Posición 3D vertical", option.worldUp, -4, 4, 0.1, v -> option.worldUp = v);
		slider("Tamaño de este archivo", option.size, 0.25, 4, 0.05, v -> option.size = v);
		field("Sonido de Minecraft para este archivo", option.sound, 100, false, v -> option.sound = v);
		choicePicker("WAV/MP3 para este archivo", option.wav, CustomEffects.soundFiles(), "Sin WAV/MP3", v -> option.wav = v);
		// Opens the audio gallery in picker mode for this file. Choosing a sound there writes it
		// to this option and returns to the image side.
		button("Elegir audio desde la galería", () -> {
			pendingSoundMedia = name;
			gallerySounds = true;
			setPage(15);
		});
		slider("Volumen de este archivo", option.volume, 0, 1, 0.05, v -> option.volume = v);
		button("Probar WAV/MP3 de este archivo", () -> notice = CustomEffects.playWav(option.wav, option.volume)
				? "Reproduciendo WAV/MP3."
				: "No hay un WAV/MP3 válido para este archivo.");
		button("Probar este GIF o imagen", () -> {
			owner.previewCommandMedia(name);
			close();
		});
		button("Restaurar ajustes de este archivo", () -> {
			// Removing the map entry restores defaults, because mediaOption creates a fresh
			// MediaOption the next time this file is shown.
			c.mediaOptions.remove(name);
			rebuildWidgets();
		});
		paragraph("En el mundo, Alt + clic derecho mueve la imagen. En el HUD, mantén Alt + Shift y arrástrala con clic derecho; se guarda por nombre.");
	}

	/**
	 * Returns the stored option for a media name, creating and storing a default one when none
	 * exists. Callers can therefore always edit the result in place.
	 */
	private MediaOption mediaOption(String name) {
		return c.mediaOptions.computeIfAbsent(name, ignored -> new MediaOption());
	}

	/**
	 * Cycles placement values. DEFAULT is offered only for per-file options, which can fall back
	 * to the global placement; the global one cannot. Unknown values restart the cycle:
	 * nextPlacement("OFF", true) gives "DEFAULT", and with false it gives "FLOATING".
	 */
	private static String nextPlacement(String current, boolean includeDefault) {
		String[] values = includeDefault
				? new String[]{"DEFAULT", "FLOATING", "HUD", "BOTH", "CINEMA", "OFF"}
				: new String[]{"FLOATING", "HUD", "BOTH", "CINEMA", "OFF"};
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(current)) return values[(i + 1) % values.length];
		}
		return values[0];
	}

	/**
	 * Lists usable local media as lowercase base names. Only regular, non-symlink files within the
	 * configured size limit that MediaSource accepts with a local: prefix are kept.
	 */
	private static List<String> localMediaNames() {
		try {
			// Creates the folder first, so listing a folder that does not exist yet returns an
			// empty list instead of failing.
			Files.createDirectories(ChatMedia.folder());
			try (Stream<Path> files = Files.list(ChatMedia.folder())) {
				return files
						.filter(Files::isRegularFile)
						.filter(path -> !Files.isSymbolicLink(path))
						.filter(path -> {
							try {
								// Files whose size cannot be read are dropped instead of failing
								// the whole listing.
								return Files.size(path) <= FileLimits.bytes();
							} catch (IOException ex) {
								return false;
							}
						})
						.map(path -> path.getFileName().toString())
						.filter(file -> MediaSource.valid("local:" + file))
						.map(file -> file.substring(0, file.lastIndexOf('.'))
								.toLowerCase(Locale.ROOT))
						.distinct()
						.sorted()
						.limit(256)
						.toList();
			}
		} catch (IOException ignored) {
			// Any I/O failure while creating or listing the folder yields an empty list, and the
			// pages show "0 files".
			return List.of();
		}
	}

	// ---- Página: escenas ----
	private void studio() {
		// Page 19 lists saved scenes as buttons and can save, cycle or delete them. Each scene
		// action rebuilds so the active scene name is current.
		section("Escenas del directo");
		paragraph("Guarda posiciones, fondos, sonidos y paneles como una escena. Los mensajes privados no se guardan como contenido de la escena.");
		paragraph(UiText.tr("Escena activa: ") + owner.studioSceneName());
		for (String name : owner.studioSceneNames()) {
			button(UiText.tr("Usar escena: ") + name, () -> {
				owner.studioApplyScene(name);
				rebuildWidgets();
			});
		}
		field("Nombre de la escena", sceneDraftName, 40, false, value -> sceneDraftName = value);
		button("Guardar escena actual", () -> {
			// The typed name is cleared only when saving succeeds; errors are shown through
			// profileError.
			try {
				owner.studioSaveScene(sceneDraftName);
				sceneDraftName = "";
				rebuildWidgets();
			} catch (Exception ex) {
				notice = profileError(ex);
			}
		});
		button("Siguiente escena", () -> {
			owner.studioNextScene();
			rebuildWidgets();
		});
		button("Eliminar escena activa", () -> {
			owner.studioDeleteScene(owner.studioSceneName());
			rebuildWidgets();
		});
		button("Abrir editor en el mundo", owner::studioOpenEditor);
		paragraph("El editor permite previsualizar cambios, alinear, deshacer y guardar o cancelar. Las teclas de escena y editor se cambian en Controles de Minecraft.");
		button("Paquetes para compartir", () -> setPage(11));
	}

	// ---- Página: Comunidad del directo ----
	private void community() {
		section("Comunidad del directo");
		paragraph("Votaciones, reacciones, mascota, recuerdos y colaboraciones se configuran en el panel de comunidad.");
		// Opens a separate screen and passes this one to it.
		button("Abrir panel de comunidad", () -> minecraft.gui.setScreen(new CommunityScreen(this)));
	}

	// ---- Página: Agradecimientos ----
	private int supportersY;

	private void acknowledgements() {
		// Page 25 reserves 212 px for the supporters drawn in renderExtras, then lists empty
		// places 6 to 50 and the per-streamer particle toggles.
		paragraph("Gracias a los primeros 50 streamers que usan Chats Flotantes 3D.");
		supportersY = cursor;
		cursor += 212;
		paragraph("Los lugares vacíos se llenarán cuando se confirmen más streamers.");
		for (int place = 6; place <= 50; place++) {
			paragraph(place + ". —");
		}
		paragraph("La partícula especial de " + FeaturedStreamer.WHITE_CROW + " aparece al golpear mensajes de su canal. Su partícula y su pluma también se pueden elegir como PNG general o por plataforma en Golpes y efectos. Este interruptor solo controla la aparición automática.");
		toggle("Partícula especial de " + FeaturedStreamer.WHITE_CROW, c.whiteCrowParticle, v -> c.whiteCrowParticle = v,
				"whiteCrowParticle");
		paragraph("La partícula especial de " + FeaturedStreamer.CHIIBRITA + " se activa automáticamente para su canal de Twitch. También se puede elegir manualmente en Golpes y efectos.");
		toggle("Partícula especial de " + FeaturedStreamer.CHIIBRITA, c.chiibritaParticle, v -> c.chiibritaParticle = v,
				"chiibritaParticle");
		paragraph("La partícula eclipse lunar naranja aparece al golpear mensajes de " + FeaturedStreamer.MULTIMEX + " en Twitch o TikTok. También puedes elegirla manualmente en Golpes y efectos.");
		toggle("Partícula especial de " + FeaturedStreamer.MULTIMEX, c.multimexParticle, v -> c.multimexParticle = v,
				"multimexParticle");
		paragraph("El emblema estelar de " + FeaturedStreamer.PANFLINA + " aparece al golpear mensajes de su canal de Twitch. También puedes elegirlo manualmente en Golpes y efectos.");
		toggle("Partícula especial de " + FeaturedStreamer.PANFLINA, c.panflinaParticle, v -> c.panflinaParticle = v,
				"panflinaParticle");
		paragraph("El erizo de " + FeaturedStreamer.TECNIKERO + " aparece al golpear mensajes de su canal de Kick. También puedes elegirlo manualmente en Golpes y efectos.");
		toggle("Partícula especial de " + FeaturedStreamer.TECNIKERO, c.tecnikeroParticle, v -> c.tecnikeroParticle = v,
				"tecnikeroParticle");
		paragraph("Creado por AutorEjemplo.");
	}

	// ---- Página: avanzado ----
	private void advanced() {
		// Page 6 edits the lower-level sources and the local bridge port. Changes are applied by
		// the button, which saves and restarts the sources.
		paragraph("Para usuarios de Streamer.bot o integraciones propias. Social Stream puede funcionar junto a canales directos; Streamer.bot y el puente local se pausan mientras haya canales directos activos.");
		toggle("Canales directos activos", c.quickChannelMode, v -> c.quickChannelMode = v, "quickChannelMode");
		toggle("Usar Streamer.bot", c.streamerBot, v -> c.streamerBot = v, "streamerBot");
		field("Servidor WebSocket de Streamer.bot", c.streamerBotUrl, 256, false, s -> c.streamerBotUrl = s, "streamerBotUrl");
		field("Contraseña de Streamer.bot (opcional)", c.streamerBotPassword, 256, true, s -> c.streamerBotPassword = s, "streamerBotPassword");
		toggle("Usar Social Stream Ninja", c.socialStream, v -> c.socialStream = v, "socialStream");
		toggle("Usar puente HTTP local", c.localBridge, v -> c.localBridge = v, "localBridge");
		// Only integers from 1024 to 65535 are stored: "8080" updates the port, while "80" or
		// "abc" keep the last valid port and show a notice.
		field("Puerto HTTP local (1024 a 65535)", Integer.toString(c.bridgePort), 5, false, s -> {
			try {
				int n = Integer.parseInt(s);
				if (n >= 1024 && n <= 65535) {
					c.bridgePort = n;
					notice = "";
				} else {
					notice = "Puerto inválido. Se conserva el último puerto válido.";
				}
			} catch (NumberFormatException ex) {
				notice = "Puerto inválido. Se conserva el último puerto válido.";
			}
		}, "bridgePort");
		button("Aplicar conexiones", () -> {
			c.save();
			owner.restartSources();
			notice = "";
		});
	}

	// ---- Navegación y clics ----
	private void setPage(int next) {
		// Changing page always scrolls to the top and clears the notice before rebuilding. Other
		// code uses it even when staying on the same page, to get that reset.
		page = next;
		scroll = 0;
		notice = "";
		rebuildWidgets();
	}

	/**
	 * Shared block on pages 1 and 13 that shows the active presentation mode and a button for each
	 * of the four modes.
	 */
	private void presentationModeSelector() {
		section("Dónde aparecen los mensajes");
		paragraph("Elige un modo. El mod activa la presentación y ajusta automáticamente HUD, tarjetas y modo mina.");
		PresentationMode.View active = PresentationMode.current(c);
		// The switch expression covers every View constant, so adding a constant requires a label
		// here.
		paragraph(UiText.tr("Modo activo") + ": " + UiText.tr(switch (active) {
			case WORLD -> "Tarjetas 3D";
			case HUD -> "HUD";
			case MINE -> "Modo mina";
			case BOTH -> "Tarjetas 3D + HUD";
		}));
		modeButton("Tarjetas 3D", PresentationMode.View.WORLD, active);
		modeButton("HUD", PresentationMode.View.HUD, active);
		modeButton("Modo mina", PresentationMode.View.MINE, active);
		modeButton("Tarjetas 3D + HUD", PresentationMode.View.BOTH, active);
	}

	private void modeButton(String title, PresentationMode.View mode,
							PresentationMode.View active) {
		button((mode == active ? UiText.tr("[ACTIVO] ") : "") + UiText.tr(title), () -> selectPresentationMode(mode));
	}

	/**
	 * PresentationMode.select changes several config fields together. The config is saved before
	 * the rebuild, so the change survives even if the screen is dropped without close.
	 */
	private void selectPresentationMode(PresentationMode.View mode) {
		PresentationMode.select(c, mode);
		c.save();
		rebuildWidgets();
	}

	/**
	 * Saves both settings stores and closes the expansion before backing up and removing the
	 * config directory. The order matters: the backup holds current values and the directory's
	 * files are no longer in use. Defaults are then saved, a new expansion is created, and scenes,
	 * cards, media and sources are refreshed.
	 */
	private void hardResetSettings() {
		try {
			c.save();
			owner.expansion.settings.save();
			owner.expansion.close();
			Path archive = UserSettingsReset.backupAndRemove(ConfigPaths.configDir());
			c.resetAll();
			c.save();
			owner.expansion = new ExpansionStudio(owner);
			owner.studioReloadScenes();
			owner.remoteClearCards();
			owner.expansionStopMedia();
			owner.restartSources();
			confirmHardReset = false;
			notice = "Configuración inicial restaurada. Reinicia Minecraft para completar. Copia: " + archive.getFileName();
			rebuildWidgets();
		} catch (Exception ex) {
			// The old expansion may already be closed, so the failure path also creates a new one
			// before reporting the error, leaving the owner with a working expansion either way.
			owner.expansion = new ExpansionStudio(owner);
			confirmHardReset = false;
			notice = "No se pudo restablecer la configuración: " + ex.getMessage();
			rebuildWidgets();
		}
	}
	// ---- Formulario ----
	private void paragraph(String text) {
		// Wraps text to the form width minus 4 px and records it at cursor. Each line takes 12 px,
		// plus 9 px after the block: a three-line paragraph advances cursor by 45.
		List<FormattedCharSequence> lines = font.split(UiText.text(text), formWidth - 4);
		labels.add(new Label(lines, cursor, false));
		cursor += lines.size() * 12 + 9;
	}

	private void section(String text) {
		// Headings wrap 10 px narrower than paragraphs to leave room for their 6 px indent. They
		// take 13 px per line plus 15 px after, for the coloured band drawn behind them.
		List<FormattedCharSequence> lines = font.split(UiText.text(text), formWidth - 14);
		labels.add(new Label(lines, cursor, true));
		cursor += lines.size() * 13 + 15;
	}

	/**
	 * Full-width button whose action runs through a Runnable. An optional reset field name adds a
	 * ↺ button through settingRow.
	 */
	private void button(String text, Runnable action, String... resetField) {
		settingRow(Button.builder(UiText.text(text), b -> action.run())
				.bounds(x, 0, formWidth, 20).build(), resetField);
	}

	/**
	 * Registers the widget with the screen for input, records it at cursor and advances cursor by
	 * its height plus 9 px.
	 */
	private void row(AbstractWidget widget) {
		rows.add(new Row(addRenderableWidget(widget), cursor));
		cursor += widget.getHeight() + 9;
	}

	/**
	 * Without a reset field the widget gets the full width. With one, it is narrowed by 26 px and
	 * a 23 px ↺ button is placed at the same form y, computed back from cursor after row advanced
	 * it. The button resets that one field, saves, restarts sources and rebuilds.
	 */
	private void settingRow(AbstractWidget widget, String... resetField) {
		if (resetField.length == 0) {
			row(widget);
			return;
		}
		widget.setWidth(formWidth - 26);
		row(widget);
		String fieldName = resetField[0];
		AbstractWidget reset = Button.builder(UiText.text("↺"), b -> {
			c.resetField(fieldName);
			c.save();
			owner.restartSources();
			rebuildWidgets();
		}).bounds(x + formWidth - 23, 0, 23, 20).build();
		rows.add(new Row(addRenderableWidget(reset), cursor - widget.getHeight() - 9));
	}

	/**
	 * Buttons outside the scrolling form, such as the header, sidebar and footer. They keep their
	 * absolute position and are not in rows, so positionRows never moves or hides them.
	 */
	private void fixedButton(String text, int bx, int by, int w, Runnable action) {
		fixed.add(addRenderableWidget(Button.builder(UiText.text(text), b -> action.run())
				.bounds(bx, by, w, 20).build()));
	}

	/**
	 * Label paragraph plus an on/off button. The current state lives in a one-element array, so
	 * each click flips it, passes it to the setter and relabels the button without a rebuild.
	 */
	private void toggle(String label, boolean value, Consumer<Boolean> set, String... resetField) {
		paragraph(label);
		boolean[] state = {value};
		settingRow(Button.builder(UiText.text(value ? "Activado" : "Desactivado"), b -> {
			state[0] = !state[0];
			set.accept(state[0]);
			b.setMessage(UiText.text(state[0] ? "Activado" : "Desactivado"));
		}).bounds(x, 0, formWidth, 20).build(), resetField);
	}

	private void field(String label, String value, int max, boolean secret,
					   Consumer<String> set, String... resetField) {
		paragraph(label);
		// The responder runs on every edit, so the bound setting tracks each keystroke and needs
		// no confirm button. setMaxLength is applied before setValue, so a stored value longer
		// than max is cut to that length when shown.
		EditBox field = new EditBox(font, x, 0, formWidth, 20, UiText.text(label));
		field.setMaxLength(max);
		field.setValue(value);
		field.setResponder(set);
		if (secret) VersionCompat.secret(field);
		settingRow(field, resetField);
	}

	/**
	 * Button that cycles through an empty entry followed by the given choices. The empty entry is
	 * shown with emptyLabel and stored as "".
	 */
	private void choicePicker(String label, String current, List<String> choices, String emptyLabel,
							Consumer<String> set, String... resetField) {
		paragraph(label);
		List<String> options = new ArrayList<>();
		options.add("");
		options.addAll(choices);
		// A stored value missing from the choices is appended so it stays selectable and is not
		// lost. With choices [a, b] and current "c", the options are ["", a, b, c] and index 3 is
		// selected. A null or blank current selects index 0.
		if (current != null && !current.isBlank() && !options.contains(current)) options.add(current);
		int selected = Math.max(0, options.indexOf(current == null ? "" : current));
		int[] index = {selected};
		settingRow(Button.builder(UiText.text(particleOptionLabel(selected == 0 ? emptyLabel : options.get(selected))), b -> {
			index[0] = (index[0] + 1) % options.size();
			String value = options.get(index[0]);
			set.accept(value);
			b.setMessage(UiText.text(particleOptionLabel(value.isBlank() ? emptyLabel : value)));
		}).bounds(x, 0, formWidth, 20).build(), resetField);
	}

	/**
	 * Display names for the bundled particle IDs. Any other value, such as a file name, is shown
	 * unchanged.
	 */
	private static String particleOptionLabel(String value) {
		if (FeaturedStreamer.WHITE_CROW_PARTICLE.equals(value)) {
			return FeaturedStreamer.WHITE_CROW + " (partícula incluida)";
		}
		if (FeaturedStreamer.CROW_PLUMA_PARTICLE.equals(value)) {
			return "Pluma de " + FeaturedStreamer.WHITE_CROW + " (partícula incluida)";
		}
		if (FeaturedStreamer.CHIIBRITA_PARTICLE.equals(value)) {
			return FeaturedStreamer.CHIIBRITA + " (partícula incluida)";
		}
		if (FeaturedStreamer.MULTIMEX_PARTICLE.equals(value)) {
			return "Eclipse lunar naranja de " + FeaturedStreamer.MULTIMEX + " (partícula incluida)";
		}
		if (FeaturedStreamer.PANFLINA_PARTICLE.equals(value)) {
			return "Emblema estelar de " + FeaturedStreamer.PANFLINA + " (partícula incluida)";
		}
		if (FeaturedStreamer.TECNIKERO_PARTICLE.equals(value)) {
			return "Erizo de " + FeaturedStreamer.TECNIKERO + " (partícula incluida)";
		}
		return value;
	}

	/**
	 * Slider that maps its 0..1 position onto min..max in steps. The label shows an integer when
	 * step is at least 1, otherwise two decimals.
	 */
	private void slider(String label, double current, double min, double max, double step,
						DoubleConsumer set, String... resetField) {
		paragraph(label);
		// The start position is the current value's fraction of the range: 0.3 in 0..1 starts at
		// 0.3, and 18 in 8..36 starts at 10/28.
		AbstractSliderButton slider = new AbstractSliderButton(x, 0, formWidth, 20,
				Component.empty(), (current - min) / (max - min)) {
			private double number() {
				// Snaps the position to the nearest step and clamps to the range: with min 0, max
				// 1 and step 0.05, a position of 0.37 gives round(7.4) = 7, so the value is 0.35.
				return Math.max(min, Math.min(max, min + Math.round(value * (max - min) / step) * step));
			}

			@Override
			protected void updateMessage() {
				setMessage(Component.literal(step >= 1 ? Integer.toString((int) number())
						: String.format(Locale.ROOT, "%.2f", number())));
			}

			@Override
			protected void applyValue() {
				set.accept(number());
			}
		};
		// The first label shows the stored value unsnapped. Only after the slider moves does
		// updateMessage show the stepped value.
		slider.setMessage(Component.literal(step >= 1 ? Integer.toString((int) current)
				: String.format(Locale.ROOT, "%.2f", current)));
		settingRow(slider, resetField);
	}

	/**
	 * Moves every row to its screen y for the current scroll. A widget counts as visible only when
	 * it lies fully between top and bottom, so partly scrolled widgets neither render nor take
	 * clicks.
	 */
	private void positionRows() {
		for (Row row : rows) {
			row.widget.setY(top + row.y - scroll);
			row.widget.visible = row.widget.getY() >= top && row.widget.getY() + row.widget.getHeight() <= bottom;
			// A focused widget that scrolls out of view loses focus, so key presses do not keep
			// editing a field the user can no longer see.
			if (!row.widget.visible && row.widget.isFocused()) {
				row.widget.setFocused(false);
				setFocused(null);
			}
		}
	}

	/**
	 * Over the editor grid the wheel changes the target's scale by 0.05 per notch through
	 * AdvancedOptions.range. Elsewhere it scrolls 30 px per notch, clamped to 0..maxScroll. The
	 * event is always consumed.
	 */
	@Override
	public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
		if (overEditor(mx, my)) {
			if (editorTarget.equals("HUD")) c.hudScale = AdvancedOptions.range(c.hudScale + vertical * 0.05, 0.5, 2.5, 1);
			else if (editorTarget.equals("MINA")) c.mineWidth = AdvancedOptions.range(c.mineWidth + vertical * 0.05, 0.6, 4, 1.4);
			else mediaOption(editorTarget).size = AdvancedOptions.range(mediaOption(editorTarget).size + vertical * 0.05, 0.25, 4, 1);
			return true;
		}
		scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (vertical * 30)));
		positionRows();
		return true;
	}

	/**
	 * Handles a left click on the editor grid (start a position drag) or on the 10 px strip right
	 * of the form (jump the scroll there and start dragging). Returns false otherwise so the
	 * caller can pass the click on.
	 */
	boolean handleMouseClicked(double mx, double my, int button) {
		if (button == 0 && overEditor(mx, my)) {
			editingPosition = true;
			editorDrag(mx, my);
			return true;
		}
		if (button == 0 && maxScroll > 0 && mx >= x + formWidth + 3 && mx <= x + formWidth + 13
				&& my >= top && my <= bottom) {
			draggingScroll = true;
			scrollAt(my);
			return true;
		}
		return false;
	}

	/**
	 * Continues whichever drag the last click started. Editor dragging is checked first, and a
	 * press starts at most one of the two.
	 */
	boolean handleMouseDragged(double mx, double my, int button, double dx, double dy) {
		if (editingPosition) {
			editorDrag(mx, my);
			return true;
		}
		if (draggingScroll) {
			scrollAt(my);
			return true;
		}
		return false;
	}

	/**
	 * Ends both drags whatever the button, and returns false so the release still reaches widgets.
	 */
	boolean handleMouseReleased(double mx, double my, int button) {
		editingPosition = false;
		draggingScroll = false;
		return false;
	}

	/**
	 * Maps the pointer's share of the viewport height to the same share of maxScroll: halfway down
	 * a 348 px viewport with maxScroll 552 gives scroll 276. Points above or below clamp to the
	 * ends.
	 */
	private void scrollAt(double y) {
		scroll = (int) (Math.max(0, Math.min(1, (y - top) / (bottom - top))) * maxScroll);
		positionRows();
	}

	/**
	 * Key 78 scrolls forward and key 75 back by one viewport minus 24 px, so a little of the
	 * previous view stays visible. Other keys return false.
	 */
	boolean handleKeyPressed(int key, int scan, int mods) {
		if (key != 75 && key != 78) return false;
		scroll = Math.max(0, Math.min(maxScroll, scroll + (key == 78 ? 1 : -1) * (bottom - top - 24)));
		positionRows();
		return true;
	}

	/**
	 * Paints the dimmed backdrop, the panel, the header and its page progress bar, and the sidebar
	 * highlight. It then draws extras, labels and visible rows clipped to the viewport, followed
	 * by the scrollbar, the status text and the fixed buttons, unclipped.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		renderConfigBackground(context, mouseX, mouseY, delta);
		context.fill(0, 0, width, height, 0x6807111D);
		context.fill(x - 12, 5, x + formWidth + 12, height - 5, 0xF20C1726);
		context.fill(x - 12, 5, x + formWidth + 12, 52, 0xFF162A3D);
		context.fill(x - 12, 5, x + formWidth + 12, 8, 0xFF55D9C7);
		context.fill(x - 12, height - 61, x + formWidth + 12, height - 59, 0xFF284459);
		// The progress bar covers (page + 1) / PAGES.length of the panel width: on page 12 with
		// formWidth 440 it is 464 × 13 / 26 = 232 px, and never less than 2 px.
		context.fill(x - 12, 51, x - 12 + Math.max(2, (formWidth + 24) * (page + 1) / PAGES.length), 53, 0xFF55D9C7);
		if (sidebar) {
			context.fill(x - sidebarWidth - 18, top - 6, x - 7, bottom + 3, 0xE9112032);
			// The accent marker sits on the active page's sidebar button, using the same spacing
			// as the buttons placed in init.
			int activeY = top + (page - sidebarStart) * sidebarStep;
			context.fill(x - sidebarWidth - 18, activeY, x - sidebarWidth - 15, activeY + 20, 0xFF55D9C7);
		}
		context.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
		context.centeredText(font, UiText.tr("Por AutorEjemplo"), width / 2, 21, 0xFF9BBDCA);
		context.text(font, UiText.tr("Rueda o RePág / AvPág para desplazar"), x, 55, 0xFF9BBDCA);
		// Everything up to disableScissor is clipped to the viewport band, so partly scrolled
		// labels and extras are cut off at its edges.
		context.enableScissor(x - 2, top, x + formWidth + 2, bottom);
		renderExtras(context);
		for (Label label : labels) {
			int y = top + label.y - scroll;
			// Section bands are drawn when the heading is at most 12 px above the top, so a
			// heading partly scrolled off still shows its band. Text lines themselves are drawn
			// only when they fit fully.
			if (label.section && y >= top - 12 && y < bottom) context.fill(x - 2, y - 4, x + formWidth + 2, y + 16, 0xFF193348);
			for (FormattedCharSequence line : label.lines) {
				if (y >= top && y + 9 <= bottom) context.text(font, line, x + (label.section ? 6 : 0), y, label.section ? 0xFF78E5D3 : 0xFFD2D8E5);
				y += label.section ? 13 : 12;
			}
		}
		for (Row row : rows) {
			if (row.widget.visible) row.widget.extractRenderState(context, mouseX, mouseY, delta);
		}
		context.disableScissor();
		if (maxScroll > 0) {
			context.fill(x + formWidth + 6, top, x + formWidth + 9, bottom, 0xFF303C50);
			// Handle height is viewport² / form height, at least 12 px: a 348 px viewport over a
			// 900 px form gives 134 px. Its top moves in proportion to scroll / maxScroll.
			int handle = Math.max(12, (bottom - top) * (bottom - top) / cursor);
			int y = top + (bottom - top - handle) * scroll / maxScroll;
			context.fill(x + formWidth + 5, y, x + formWidth + 10, y + handle, 0xFF6EE7C7);
		}
		// The status line shows, in order of preference: audio status while the audio gallery is
		// open, the notice when it is non-empty, texture memory on the two media pages, and
		// otherwise the source status.
		String state = page == 15 && gallerySounds ? UiText.tr(LocalAudio.status(selectedAudio))
				: notice.isEmpty()
				? (page == 14 || page == 15 ? UiText.tr("Memoria de texturas: ") + owner.media.memoryDescription() : owner.sourceStatus())
				: notice;
		List<FormattedCharSequence> lines = font.split(UiText.text(state), formWidth);
		// At most two wrapped lines of status fit above the footer buttons; any further lines are
		// dropped.
		for (int i = 0; i < Math.min(2, lines.size()); i++) {
			context.text(font, lines.get(i), x, height - 58 + i * 11, 0xFFB5E8D9);
		}
		// Fixed buttons are drawn last, outside the scissor, so they always appear above the form.
		for (AbstractWidget widget : fixed) {
			widget.extractRenderState(context, mouseX, mouseY, delta);
		}
	}

	/**
	 * Opens a URL in the desktop browser; any failure, including no desktop support, becomes a
	 * notice instead of an exception.
	 */
	private void open(String url) {
		try {
			Desktop.getDesktop().browse(URI.create(url));
		} catch (Exception ex) {
			notice = "No se pudo abrir el enlace.";
		}
	}

	/**
	 * When the folder cannot be opened, its absolute path is copied to the clipboard, shown in the
	 * notice and logged, so the user can still navigate there.
	 */
	private void openFolder(Path path) {
		try {
			FolderOpener.open(path);
			notice = "";
		} catch (Exception ex) {
			String absolute = path.toAbsolutePath().normalize().toString();
			if (minecraft != null) {
				minecraft.keyboardHandler.setClipboard(absolute);
			}
			notice = UiText.tr("No se pudo abrir la carpeta; ruta copiada: ") + absolute;
			FloatNoteClient.LOGGER.warn("No se pudo abrir la carpeta {}", absolute, ex);
		}
	}

	/**
	 * Persists expansion settings, saves the config and restarts sources before leaving, so every
	 * change made on any page takes effect. Many buttons call this to show their result in the
	 * world.
	 */
	@Override
	public void close() {
		owner.expansion.persist();
		c.save();
		owner.restartSources();
		if (minecraft != null) {
			minecraft.gui.setScreen(null);
		}
	}

	/**
	 * A scrollable widget with its y inside the virtual form.
	 */
	private record Row(AbstractWidget widget, int y) {
	}

	/**
	 * Wrapped text lines with their form y. section selects heading colour, indent, line height
	 * and background band.
	 */
	private record Label(List<FormattedCharSequence> lines, int y, boolean section) {
	}
}
