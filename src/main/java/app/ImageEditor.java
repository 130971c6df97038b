/*
 * Runs the editor's menu and dialog layer. Static show methods build each MenuList, Form,
 * GroupedMenu or panel on first use, register the single ImageEditor instance as listener and put
 * the screen on Main.display. Each command comes back to onCommand, which finds its screen by
 * comparing the source with the stored references, then opens the next screen or calls the image,
 * effect, warp, save, load or canvas code; onValueChanged keeps labels and linked fields in step
 * while a form is open. For adjustments, effects and warps, a setup method fills a ParamDialog
 * with sliders seeded from static remembered values, and the matching apply method reads them
 * back, stores them and runs the operation, returning false on OutOfMemoryError so the dialog is
 * not shown. The constructor must run before any static show method because it sets the shared
 * canvas and instance, and many screens are nulled when closed so the next visit rebuilds them
 * with current values.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.CheckGroup;
import unnamed.ChoiceGroup;
import unnamed.ColorQuantizer;
import unnamed.EventHandler;
import unnamed.Form;
import unnamed.Gauge;
import unnamed.GroupedMenu;
import unnamed.MenuList;
import unnamed.TextField;

/**
 * Acts as the one EventHandler for every screen it creates. Screens and widgets are static fields
 * so the static show and apply methods can reach them without an instance, while the instance
 * field supplies the listener they register.
 */
public final class ImageEditor implements EventHandler
{	
	// объекты классов графического интерфейса
	private static MenuList mainMenu, fileBrowser, otherMenu, adjustMenu, warpMenu, effectMenu, gradientMenu, selectionMenu, backgroundMenu, paintModeMenu;
	/**
	 * Shared by the new-image, canvas-size and image-size forms; each of those forms' close
	 * handlers sets both to null, so the next form creates fresh fields seeded from the canvas.
	 */
	private static TextField widthField, heightField;
	/**
	 * sizeForm is rebuilt on every choice of main-menu item 0; canvasSizeForm and imageSizeForm
	 * are built when null and set to null again when closed.
	 */
	private static Form sizeForm, canvasSizeForm, imageSizeForm;
	private static ChoiceGroup interpolateChoice;
	private static CheckGroup proportionCheck;
	private static GroupedMenu instrumentList;
	private static Form scaleForm;
	private static Gauge scaleGauge;
	private static Form floodForm;
	private static Gauge toleranceGauge;
	private static Form primitiveForm;
	private static Gauge diameterGauge;
	private static CheckGroup primitiveCheck;
	/**
	 * The format order bmp, png, gif, jpg is both the index handed to ImageSaver.save and the case
	 * number in the saveForm branch of onCommand.
	 */
	private static ChoiceGroup formatChoice;
	private static TextField pathField, fileNameField;
	/**
	 * qualityGauge and colorTypeChoice exist only after onValueChanged adds one of them for jpg or
	 * png, and every save widget is nulled when the save form closes.
	 */
	private static Gauge qualityGauge;
	private static ChoiceGroup colorTypeChoice;
	private static Form saveForm, settingsForm;
	private static TextField bstepField, heapField;
	
	/**
	 * adjustDialog and filterDialog are created once and reused with new sliders; warpDialog and
	 * rotateDialog are nulled when closed and so are created again on their next use.
	 */
	private static ParamDialog adjustDialog, warpDialog, filterDialog, rotateDialog;
	/**
	 * Created on the first showSelectionMenu and not released in this class, so its clipboard
	 * lasts between visits to the selection menu.
	 */
	private static SelectionTool selectionTool;
	private static ToolPanel toolPanel;
	
	/**
	 * Set by the constructor; each static show method registers it as listener, so an ImageEditor
	 * must be constructed before any of them is called.
	 */
	private static ImageEditor instance;
	private static ImageCanvas canvas;
	/**
	 * Base name for saving, without extension: it starts as the built-in default, becomes the
	 * opened file's name minus its extension, and is replaced by whatever is typed in the save
	 * form.
	 */
	private static String baseFileName;
	
	public ImageEditor()
	{
		// The canvas is static and read by every handler, which is why the show methods depend on
		// this constructor having run first.
		canvas = new ImageCanvas();
		instance = this;
		baseFileName = "grafshot";
		
		imageOps = new ImageTransforms();
		
		// Starting positions for the remembered sliders. The channel values are 0/1 flags, and 1
		// makes applyAdjustment invert that channel.
		rChannel = 1;
		gChannel = 1;
		bChannel = 1;
		
		// Contrast is divided by 10 when applied, so the default 15 becomes a factor of 1.5.
		brightness = 10;
		contrast = 15;
		posterizeStep = 25;
		lowerThreshold = 10;
		upperThreshold = 140;
		brushSize = 2;
		smoothness = 4;
		angle = 60;
		radius = 2;
		gridSize = 2;
		scaleFactor = 6;
		shape = 3;
		distance = 2;
		fadeEdges = 0;
		// warpRadius 150 sits inside the 30..200 warp radius slider, and amplitude 3 becomes 0.3
		// once applyWarp divides it by 10.
		warpRadius = 150;
		amplitude = 3;
		wavelength = 20;
		blurRadius = 30;
		levels = 7;
		sphereRadius = 75;
		refractionRadius = 75;
		// applyWarp divides this by 10, so the default 20 becomes a refraction coefficient of 2.0.
		refractionIndex = 20;
		// A 0/1 flag passed to the rotate call as cutRotate == 1; it is the only rotate slider
		// value remembered between dialogs.
		cutRotate = 1;
		tolerance = 70;
		saturation = 90;
		
		// Applied as sharpenAmount / 2f, so the default 2 sharpens by 1.0 and the 1..8 slider
		// covers 0.5 to 4.0.
		sharpenAmount = 2;
		
		// colorFlag is not set here and keeps the int default 0, so the dither and diffusion
		// colour slider first opens at 0.
		randomness = 0;
		// Quantizer target of 256 colours, inside the 1..1024 slider range.
		numColors = 256;
		amount = 5;
	}
	
	/**
	 * Held in a field so the catch block in showFileBrowser can close the folder connection whose
	 * listing failed.
	 */
	private FileConnection fileConnection;
	/**
	 * Names from FileSystemRegistry.listRoots at the virtual root or from FileConnection.list
	 * inside a folder; folder names end with '/', which is how the loop below tells them from
	 * files.
	 */
	private Enumeration entries;
	/**
	 * Fills the file browser for Settings.currentPath and shows it. The list is built with its
	 * icon mappings on first use and only cleared afterwards; folders end up above image files and
	 * all other names are left out. Any IOException while listing resets the path to the root and
	 * lists again.
	 */
	private void showFileBrowser()
	{
		if (fileBrowser == null)
		{
			fileBrowser = new MenuList(Localizer.get("open"));
			fileBrowser.setSelectCommand(Localizer.get("select"));
			fileBrowser.addCommand(Localizer.get("cancel"));
			fileBrowser.setListener(this);
			
			try
			{
				// If one icon resource fails to load, the IOException is swallowed and the
				// mappings after it are skipped, so those entries simply show without icons.
				fileBrowser.mapIcon(":/", Image.createImage("/res/disk.png"));
				fileBrowser.mapIcon("/", Image.createImage("/res/folder.png"));
				fileBrowser.mapIcon("..", Image.createImage("/res/back.png"));

				fileBrowser.mapIcon("png", Image.createImage("/res/png.png"));
				fileBrowser.mapIcon("bmp", Image.createImage("/res/bmp.png"));
				fileBrowser.mapIcon("gif", Image.createImage("/res/gif.png"));
				fileBrowser.mapIcon("jpg", Image.createImage("/res/jpg.png"));
				fileBrowser.mapIcon("jpeg", Image.createImage("/res/jpg.png"));
			}
			catch (IOException ioe) {}
		}
		else
		{
			fileBrowser.clear();
		}
			
		// i is the insert position for the next folder: 0 at the root, 1 inside a folder so
		// folders come after "..". Example: entries a/, x.png, b/ give "..", a/, b/, x.png,
		// because folders are inserted at i while images are appended at the end.
		int i = 0;
		try
		{
			// The path "/" stands for the list of roots rather than a real folder.
			if ("/".equals(Settings.currentPath))
			{
				entries = FileSystemRegistry.listRoots();
			}
			else
			{
				fileConnection = (FileConnection)Connector.open("file:///" + Settings.currentPath);
				entries = fileConnection.list();
				fileConnection.close();
				// Inside a folder the first entry is "..", which onCommand treats as going up one
				// level.
				fileBrowser.append("..", null);
				i++;
			}
			
			while (entries.hasMoreElements())
			{
				String p = (String)entries.nextElement();
				// A name ending in '/' can never pass isImageFile, so no entry is listed twice.
				if ((p.endsWith("/")))
				{
					fileBrowser.insert(p, null, i);
					i++;
				}

				if(isImageFile(p))
				{
					fileBrowser.append(p, null);
				}
			}
			
			// When navigating inside the browser it is already current, so it is only refreshed;
			// otherwise it is put on screen.
			if (Main.display.getCurrent() == fileBrowser)
			{
				fileBrowser.refresh();
			}
			else
			{
				Main.display.setCurrent(fileBrowser);
			}
		}
		catch (IOException ioe)
		{
			// Any listing failure closes the folder and falls back to the root list. At "/" only
			// listRoots is called, which declares no IOException, so the retry does not recurse
			// again.
			if (fileConnection != null)
			{
				try
				{
					fileConnection.close();
				}
				catch (IOException e) {}
			}
			Settings.currentPath = "/";
			showFileBrowser();
		}
		
		System.gc();
	}
	
	/**
	 * Case-insensitive suffix test, dot included, so a name such as "xpng" does not pass. The
	 * single | operator evaluates every test.
	 */
	private static boolean isImageFile(String p)
	{
		return p.toLowerCase().endsWith(".png")
		   | (p.toLowerCase().endsWith(".gif"))
		   | (p.toLowerCase().endsWith(".jpg"))
		   | (p.toLowerCase().endsWith(".jpeg"))
		   | (p.toLowerCase().endsWith(".bmp"));
	}
	
	/**
	 * Builds the main menu once; whether the save item and back command appear is decided on every
	 * show from whether the canvas holds an image.
	 */
	public static void showMainMenu()
	{
		if (mainMenu == null)
		{
			mainMenu = new MenuList(Localizer.get("menu"));
			try
			{
				mainMenu.append(Localizer.get("new"), Image.createImage("/res/file.png"));
				mainMenu.append(Localizer.get("open"), Image.createImage("/res/folder.png"));
				mainMenu.append(Localizer.get("save"), Image.createImage("/res/save.png"));
				mainMenu.append(Localizer.get("setting"), Image.createImage("/res/setting.png"));
				mainMenu.append(Localizer.get("about"), Image.createImage("/res/about.png"));
				mainMenu.append(Localizer.get("exit"), Image.createImage("/res/exit.png"));
			}
			catch (Exception e) {}
			mainMenu.setSelectCommand(Localizer.get("select"));
			mainMenu.setListener(instance);
		}
		
		// With no image, item 2 (save) is hidden and backLabel cleared; once an image exists both
		// return, and back leads to the canvas in onCommand.
		if (canvas.image == null)
		{
			mainMenu.setItemVisible(false, 2);
			mainMenu.backLabel = null;
		}
		else
		{
			mainMenu.setItemVisible(true, 2);
			mainMenu.addCommand(Localizer.get("back"));
		}
		Main.display.setCurrent(mainMenu);
	}
	
	/**
	 * The item order is the otherMenu switch order in onCommand: 0 scale, 1 canvas size, 2 image
	 * size, 3 adjustments, 4 warp, 5 rotate, 6 background, 7 paint mode.
	 */
	public static final void showOtherMenu()
	{
		if (otherMenu == null)
		{
			otherMenu = new MenuList(Localizer.get("other"));
			try
			{
				otherMenu.append(Localizer.get("img_scale"), Image.createImage("/res/scale.png"));
				otherMenu.append(Localizer.get("canvas_size"), Image.createImage("/res/canvas_size.png"));
				otherMenu.append(Localizer.get("image_size"), Image.createImage("/res/resize.png"));
				otherMenu.append(Localizer.get("adjustments"), Image.createImage("/res/adj.png"));
				otherMenu.append(Localizer.get("warp"), Image.createImage("/res/warp.png"));
				otherMenu.append(Localizer.get("rotate"), Image.createImage("/res/rotate.png"));
				otherMenu.append(Localizer.get("img_fon"), Image.createImage("/res/img_fon.png"));
				otherMenu.append(Localizer.get("paint_mode"), Image.createImage("/res/paint_mode.png"));
			}
			catch (Exception e) {}
			otherMenu.setSelectCommand(Localizer.get("select"));
			otherMenu.addCommand(Localizer.get("back"));
			otherMenu.setListener(instance);
		}
		
		Main.display.setCurrent(otherMenu);
	}
	
	public static final void showToolPanel()
	{
		if (toolPanel == null)
		{
			toolPanel = new ToolPanel();
			toolPanel.setListener(instance);
		}
		// Preselects the tool held in the active slot; onCommand writes the panel's choice back to
		// that slot and nulls the panel, so it is rebuilt on the next show.
		toolPanel.setSelected(canvas.toolSlots[canvas.activeSlot]);
		Main.display.setCurrent(toolPanel);
	}
	
	public static final void showInstrumentList()
	{
		if (instrumentList == null)
		{
			instrumentList = new GroupedMenu(Localizer.get("instruments"));
			// Three rows; onCommand turns a row and item into a tool id by adding 0, 5 or 8, the
			// running totals of names after each row's first string (5 drawing names, then 3
			// selection names).
			instrumentList.setGroups(new String[][]
			{
				{
					Localizer.get("drawing"),
					Localizer.get("pen"),
					Localizer.get("line"),
					Localizer.get("ellipse"),
					Localizer.get("curve"),
					Localizer.get("rect")
				},
				{
					Localizer.get("select_area"),
					Localizer.get("rectangular"),
					Localizer.get("elliptical"),
					Localizer.get("free")
				},
				{
					Localizer.get("fill"),
					Localizer.get("fillflood"),
					Localizer.get("gradient")
				}
			});

			instrumentList.setSelectCommand(Localizer.get("select"));
			instrumentList.addCommand(Localizer.get("back"));
			instrumentList.setListener(instance);
		}
		
		Main.display.setCurrent(instrumentList);
	}
	
	
	/**
	 * Entry order must match adjustIndex cases 0..8 in setupAdjustDialog and applyAdjustment, and
	 * the chosen entry's label becomes the dialog title.
	 */
	private static void showAdjustmentMenu()
	{
		if (adjustMenu == null)
		{
			adjustMenu = new MenuList(Localizer.get("adjustments"));
			adjustMenu.append(Localizer.get("quantizer"), null);
			adjustMenu.append(Localizer.get("invert"), null);
			adjustMenu.append(Localizer.get("contrast"), null);
			adjustMenu.append(Localizer.get("brightness"), null);
			adjustMenu.append(Localizer.get("sepia"), null);
			adjustMenu.append(Localizer.get("posterize"), null);
			adjustMenu.append(Localizer.get("balance"), null);
			adjustMenu.append(Localizer.get("sharpen"), null);
			adjustMenu.append(Localizer.get("opacity"), null);
			adjustMenu.setSelectCommand(Localizer.get("select"));
			adjustMenu.addCommand(Localizer.get("back"));
			adjustMenu.setListener(instance);
		}
		
		Main.display.setCurrent(adjustMenu);
	}
	
	/**
	 * The 19 entries, indexes 0..18, must match the filterIndex cases in setupFilterDialog and
	 * applyFilter; these fixed labels also become the dialog title.
	 */
	public static void showEffectMenu()
	{
		if (effectMenu == null)
		{
			effectMenu = new MenuList(Localizer.get("effects"));
			effectMenu.setSelectCommand(Localizer.get("select"));
			effectMenu.addCommand(Localizer.get("back"));
			effectMenu.setListener(instance);

			effectMenu.append("Oil Painting", null);
			effectMenu.append("Edge Detect", null);
			effectMenu.append("Emboss", null);
			effectMenu.append("Frosted Glass", null);
			effectMenu.append("Relief", null);
			effectMenu.append("Gaussian Blur", null);
			effectMenu.append("Crystallize", null);
			effectMenu.append("Smear", null);
			effectMenu.append("Median", null);
			effectMenu.append("Chrome", null);
			effectMenu.append("Threshold", null);
			effectMenu.append("Solarize", null);
			effectMenu.append("Dither", null);
			effectMenu.append("Floyd Steinberg Dither", null);
			effectMenu.append("Zoom Blur", null);
			effectMenu.append("Diffusion", null);
			effectMenu.append("Contour", null);
			effectMenu.append("Red Eye Remove", null);
			effectMenu.append("Minimum", null);
		}
		
		Main.display.setCurrent(effectMenu);
	}
	
	/**
	 * Indexes 0..4 are the warpIndex cases in setupWarpDialog and applyWarp, and the label becomes
	 * the warp dialog's title.
	 */
	private static void showWarpMenu()
	{
		if (warpMenu == null)
		{
			warpMenu = new MenuList(Localizer.get("warp"));
			warpMenu.setSelectCommand(Localizer.get("select"));
			warpMenu.addCommand(Localizer.get("back"));
			warpMenu.setListener(instance);
			
			warpMenu.append("Water", null);
			warpMenu.append("Bulge", null);
			warpMenu.append("Sphere", null);
			warpMenu.append("Marble", null);
			warpMenu.append("Pinch", null);
		}
		
		Main.display.setCurrent(warpMenu);
	}
	
	/**
	 * The chosen index, 0 linear or 1 bilinear, is stored as canvas.gradientType when confirmed.
	 */
	public static void showGradientMenu()
	{
		if (gradientMenu == null)
		{
			gradientMenu = new MenuList(Localizer.get("gradient_pr"));
			gradientMenu.setSelectCommand(Localizer.get("select"));
			gradientMenu.addCommand(Localizer.get("cancel"));
			
			gradientMenu.append(Localizer.get("linear"), null);
			gradientMenu.append(Localizer.get("bilinear"), null);
			gradientMenu.setListener(instance);
		}
		
		Main.display.setCurrent(gradientMenu);
	}
	
	public static void showFloodFillForm()
	{
		if (floodForm == null)
		{
			floodForm = new Form(Localizer.get("fflood_pr"));
			floodForm.setSelectCommand(Localizer.get("select"));
			floodForm.addCommand(Localizer.get("back"));
			floodForm.setListener(instance);
			
			// The gauge edits canvas.toleranceValue with a maximum of 256, and onValueChanged
			// keeps the number in its label in step while it moves.
			toleranceGauge = new Gauge(Localizer.get("tolerance") + canvas.toleranceValue, canvas.toleranceValue, 256);
			floodForm.append(toleranceGauge);
		}
		else
		{
			// Reached only while the form still exists; closing it sets floodForm to null, so a
			// later show normally rebuilds it above.
			toleranceGauge.label = Localizer.get("tolerance") + canvas.toleranceValue;
			toleranceGauge.value = canvas.toleranceValue;
		}
		
		Main.display.setCurrent(floodForm);
	}
	
	public static void showPrimitiveForm()
	{
		if (primitiveForm == null)
		{
			primitiveForm = new Form(Localizer.get("prim_pr"));
			primitiveForm.setSelectCommand(Localizer.get("select"));
			primitiveForm.addCommand(Localizer.get("back"));
			primitiveForm.setListener(instance);
			
			// The gauge holds diameter minus one, so its 0..15 range stands for diameters 1..16; a
			// diameter of 3 shows as 2 and is stored back as value+1.
			diameterGauge = new Gauge(Localizer.get("diameter") + canvas.diameter, canvas.diameter-1, 15);
			primitiveForm.append(diameterGauge);

			primitiveCheck = new CheckGroup(Localizer.get("other"), new String[] { Localizer.get("antialiasing"), Localizer.get("fill") });
			primitiveForm.append(primitiveCheck);
		}
		else
		{
			diameterGauge.label = Localizer.get("diameter") + (canvas.diameter-1);
			diameterGauge.value = canvas.diameter-1;
		}
		// Checkbox states are reloaded from the canvas on every show, so the form always opens
		// with the canvas's current antialias and fill settings.
		primitiveCheck.checked[0] = canvas.antialias;
		primitiveCheck.checked[1] = canvas.fill;
		
		Main.display.setCurrent(primitiveForm);
	}
	
	public static void showSelectionMenu()
	{
		if (selectionMenu == null)
		{
			selectionMenu = new MenuList(Localizer.get("select_pr"));
			selectionMenu.setSelectCommand(Localizer.get("select"));
			selectionMenu.addCommand(Localizer.get("cancel"));
			selectionMenu.setListener(instance);
			
			selectionMenu.append(Localizer.get("cut"), null);
			selectionMenu.append(Localizer.get("copy"), null);
			selectionMenu.append(Localizer.get("paste"), null);
			selectionMenu.append(Localizer.get("clear"), null);
			selectionMenu.append(Localizer.get("clear_buffer"), null);
		}
		
		// Built on first need; its clipboard state decides which menu items are visible.
		if (selectionTool == null)
		{
			selectionTool = new SelectionTool();
			selectionTool.setListener(instance);
		}
		// Items 2 (paste) and 4 (clear buffer) are shown only while the clipboard holds pixels,
		// recomputed on every show.
		selectionMenu.setItemVisible(selectionTool.hasClipboard(), 2);
		selectionMenu.setItemVisible(selectionTool.hasClipboard(), 4);
		
		Main.display.setCurrent(selectionMenu);
	}
	
	/**
	 * Dispatches each command by comparing source with the stored screen references. A positive id
	 * is handled as the select or ok command and anything else as back or cancel. A screen nulled
	 * after closing no longer matches any branch. Apart from the early returns in the save and
	 * paste paths, each call ends with a garbage collection request.
	 */
	public final void onCommand(Displayable source, int id)
	{
		if (source == mainMenu)
		{
			if (id > 0)
			{
				switch (mainMenu.selectedIndex())
				{
				case 0:
					{
						// The new-image form is created afresh every time; the size fields are
						// reused if another form left them and are seeded with canvas.newWidth and
						// newHeight.
						sizeForm = new Form(Localizer.get("size"));
						sizeForm.setSelectCommand(Localizer.get("ok"));
						sizeForm.addCommand(Localizer.get("cancel"));
						sizeForm.setListener(instance);
						
						if (widthField == null)
							widthField = new TextField(Localizer.get("width"), Integer.toString(canvas.newWidth), 4, (byte)1);
						else
							widthField.setText(canvas.newWidth + "");
						sizeForm.append(widthField);

						if (heightField == null)
							heightField = new TextField(Localizer.get("height"), Integer.toString(canvas.newHeight), 4, (byte)1);
						else
							heightField.setText(canvas.newHeight + "");
						sizeForm.append(heightField);

						Main.display.setCurrent(sizeForm);
					}
					break;
					
				case 1:
					showFileBrowser();
					break;
					
				case 2:
					if (saveForm == null)
					{
						saveForm = new Form(Localizer.get("save_as"));
						saveForm.setSelectCommand(Localizer.get("save"));
						saveForm.addCommand(Localizer.get("cancel"));
						saveForm.setListener(instance);
						
						// While browsing the root the default save folder is the fixed
						// "e:/other/", otherwise the folder last browsed. The saved path is this
						// text plus the name plus the extension, for example "e:/other/" +
						// "grafshot" + ".bmp".
						pathField = new TextField(Localizer.get("path"), Settings.currentPath.equals("/") ? "e:/other/" : Settings.currentPath, 40, (byte)0);
						saveForm.append(pathField);
						fileNameField = new TextField(Localizer.get("file_name"), baseFileName, 40, (byte)0);
						saveForm.append(fileNameField);
						formatChoice = new ChoiceGroup(Localizer.get("file_format"), new String[] {"bmp", "png", "gif", "jpg"});
						saveForm.append(formatChoice);
					}
					Main.display.setCurrent(saveForm);
					break;
					
				case 3:
					if (settingsForm == null)
					{
						settingsForm = new Form(Localizer.get("setting"));
						settingsForm.setSelectCommand(Localizer.get("save"));
						settingsForm.addCommand(Localizer.get("back"));
						settingsForm.setListener(instance);
						
						// Created only while settingsForm is null, and the form is nulled on
						// close, so each opening shows the stored bStep and heapLimit.
						bstepField = new TextField(Localizer.get("bstep"), Integer.toString(Settings.bStep), 2, (byte)1);
						settingsForm.append(bstepField);
						
						heapField = new TextField(Localizer.get("heap_cl"), Long.toString(Settings.heapLimit), 4, (byte)1);
						settingsForm.append(heapField);
					}
					Main.display.setCurrent(settingsForm);
					break;

				case 5:
					// Item 5 ends the application through the MIDlet.
					Main.midlet.destroyApp(true);
					break;
				}
			}
			else
			{
				Main.display.setCurrent(canvas);
			}
		}
		else if (source == otherMenu)
		{
			if (id > 0)
			{
				switch (otherMenu.selectedIndex())
				{
					// изменить масштаб изображения
				case 0:
					if (scaleForm == null)
					{
						scaleForm = new Form(Localizer.get("img_scale"));
						scaleForm.setSelectCommand(Localizer.get("select"));
						scaleForm.addCommand(Localizer.get("back"));
						scaleForm.setListener(instance);
						
						scaleGauge = new Gauge(Localizer.get("scale") + canvas.getScale(), canvas.getScale()-1, 5);
						scaleForm.append(scaleGauge);
					}
					else
					{
						scaleGauge.label = Localizer.get("scale") + canvas.getScale();
						scaleGauge.value = canvas.getScale()-1;
					}
					Main.display.setCurrent(scaleForm);
					break;
					
					// изменить размер холста
				case 1:
					{
						// Selection bounds are inclusive, so the whole image is selected when
						// right is width-1 and bottom is height-1. For a 100x80 canvas, 0,0,99,79
						// opens the canvas-size form, and any smaller selection crops to it
						// instead.
						boolean wholeImage = (canvas.selection.left == 0) && (canvas.selection.top == 0);
						wholeImage = wholeImage && (canvas.selection.right == (canvas.width-1))
								&& (canvas.selection.bottom == (canvas.height-1));
						if (wholeImage)
						{
							if (canvasSizeForm == null)
							{
								canvasSizeForm = new Form(Localizer.get("canvas_size"));
								canvasSizeForm.setSelectCommand(Localizer.get("ok"));
								canvasSizeForm.addCommand(Localizer.get("cancel"));
								canvasSizeForm.setListener(instance);
								
								if (widthField == null)
									widthField = new TextField(Localizer.get("width"), Integer.toString(canvas.width), 4, (byte)1);
								else
									widthField.setText(canvas.width + "");
								canvasSizeForm.append(widthField);
								
								if (heightField == null)
									heightField = new TextField(Localizer.get("height"), Integer.toString(canvas.height), 4, (byte)1);
								else
									heightField.setText(Integer.toString(canvas.height));
								canvasSizeForm.append(heightField);
							}
							else
							{
								widthField.setText(Integer.toString(canvas.width));
								heightField.setText(Integer.toString(canvas.height));
							}
							Main.display.setCurrent(canvasSizeForm);
						}
						else
						{
							// выделена часть изображения - обрезать по выделению
							ImageTransforms.crop();
							Main.display.setCurrent(canvas);
						}
						break;
					}
					
				case 2:
					if (imageSizeForm == null)
					{
						imageSizeForm = new Form(Localizer.get("image_size"));
						imageSizeForm.setSelectCommand(Localizer.get("ok"));
						imageSizeForm.addCommand(Localizer.get("cancel"));
						imageSizeForm.setListener(instance);
						
						if (widthField == null)
							widthField = new TextField(Localizer.get("width"), Integer.toString(canvas.width), 4, (byte)1);
						else
							widthField.setText(Integer.toString(canvas.width));
						imageSizeForm.append(widthField);
						
						if (heightField == null)
							heightField = new TextField(Localizer.get("height"), Integer.toString(canvas.height), 4, (byte)1);
						else
							heightField.setText(Integer.toString(canvas.height));
						imageSizeForm.append(heightField);
						
						if (proportionCheck == null)
						{
							proportionCheck = new CheckGroup(Localizer.get("other"), new String[] {Localizer.get("keep_proportion")});
							// Keep proportion is checked only when the group is created; closing
							// the image-size form nulls it, so every opening starts checked.
							proportionCheck.checked[0] = true;
						}
						imageSizeForm.append(proportionCheck);
						
						if (interpolateChoice == null)
						{
							// The chosen index 0..3 is passed straight to
							// ImageTransforms.resample.
							interpolateChoice = new ChoiceGroup(Localizer.get("interpolate"), new String[] {"Nearest neighbour", "BiLinear", "BiCubic", "Lanczos"});
						}
						imageSizeForm.append(interpolateChoice);
					}
					else
					{
						widthField.setText(canvas.width + "");
						heightField.setText(canvas.height + "");
					}
					Main.display.setCurrent(imageSizeForm);
					break;
					
					// показать меню улучшения изображения
				case 3:
					showAdjustmentMenu();
					break;
					
				case 4:
					showWarpMenu();
					break;
					
				case 5:
					if (rotateDialog == null)
					{
						rotateDialog = new ParamDialog((byte)4);
						rotateDialog.liveUpdate = false;
						rotateDialog.setTitle(Localizer.get("rotate"));
						rotateDialog.setListener(instance);
					}
					// The dialog gets fresh sliders each time: angle always starts at 0 and only
					// the crop flag remembers its last value. applyRotate runs at once with these
					// values, and the dialog is shown only if that did not run out of memory.
					rotateDialog.clear();
					rotateDialog.addSlider(Localizer.get("angle"), 0, 360, 0, 1, true);
					rotateDialog.addSlider(Localizer.get("cut_rotate"), 0, 1, cutRotate, 1, false);
					
					if (applyRotate())
					{
						Main.display.setCurrent(rotateDialog);
					}
					break;
					
				case 6:
					if (backgroundMenu == null)
					{
						backgroundMenu = new MenuList(Localizer.get("img_fon"));
						backgroundMenu.setSelectCommand(Localizer.get("select"));
						backgroundMenu.addCommand(Localizer.get("back"));
						backgroundMenu.setListener(instance);
						
						backgroundMenu.append(Localizer.get("black"), null);
						backgroundMenu.append(Localizer.get("gray"), null);
						backgroundMenu.append(Localizer.get("white"), null);
					}
					Main.display.setCurrent(backgroundMenu);
					break;
					
				case 7:
					// Built afresh on every choice; the selected index, 0 normal or 1 changing, is
					// cast to a byte and stored as canvas.paintMode.
					paintModeMenu = new MenuList(Localizer.get("paint_mode"));
					paintModeMenu.setSelectCommand(Localizer.get("select"));
					paintModeMenu.addCommand(Localizer.get("back"));
					paintModeMenu.setListener(instance);
						
					paintModeMenu.append(Localizer.get("normal"), null);
					paintModeMenu.append(Localizer.get("changing"), null);
						
					Main.display.setCurrent(paintModeMenu);
					break;
				}
			}
			else
			{
				Main.display.setCurrent(canvas);
			}
		}
		
		else if(source == sizeForm)
		{
			if(id > 0)
			{
				// получить новые размеры холста
				int w = 0, h = 0;
				// An empty field counts as 0 and 0 becomes 1 just below, so blank width and height
				// produce a 1x1 image.
				if(!widthField.getText().equals(""))
					w = Integer.parseInt(widthField.getText());
				
				if(!heightField.getText().equals(""))
					h = Integer.parseInt(heightField.getText());

				// создать новый рисунок с заданными размерами
				if (w == 0)
					w = 1;
				
				if (h == 0)
					h = 1;
				
				ImageTransforms.createBlank(w, h);
				Main.display.setCurrent(canvas);
			}
			else
			{
				showMainMenu();
			}
			
			// Nulling the form and the shared fields makes the next opening rebuild them from
			// current canvas values.
			sizeForm = null;
			widthField = heightField = null;
		}
		
		else if(source == imageSizeForm)
		{
			if(id > 0)
			{
				// получить новые размеры изображения
				int w = 0, h = 0;
				if(!widthField.getText().equals(""))
					w = Integer.parseInt(widthField.getText());
				
				if(!heightField.getText().equals(""))
					h = Integer.parseInt(heightField.getText());

				if (w == 0)
					w = 1;
				
				if (h == 0)
					h = 1;
				
				// Proportion is not enforced here; the numbers come straight from the fields,
				// which onValueChanged kept in ratio while the box was checked.
				ImageTransforms.resample(w, h, interpolateChoice.selectedIndex);
				Main.display.setCurrent(canvas);
			}
			else
			{
				showOtherMenu();
			}
			
			imageSizeForm = null;
			widthField = heightField = null;
			proportionCheck = null;
			interpolateChoice = null;
		}
		
		else if(source == canvasSizeForm)
		{
			if(id > 0)
			{
				// получить новые размеры холста
				int w = 0, h = 0;
				if(!widthField.getText().equals(""))
					w = Integer.parseInt(widthField.getText());
				
				if(!heightField.getText().equals(""))
					h = Integer.parseInt(heightField.getText());

				if (w == 0)
					w = 1;
				
				if (h == 0)
					h = 1;
				
				// Same 1-pixel minimum as the other size forms, then the canvas is resized to w by
				// h.
				ImageTransforms.resizeCanvas(w, h);
				Main.display.setCurrent(canvas);
			}
			else
			{
				showOtherMenu();
			}
			
			canvasSizeForm = null;
			widthField = heightField = null;
		}
		
		else if (source == scaleForm)
		{
			if (id > 0)
			{
				// Gauge values 0..5 map to scale 1..6; a value of 2 sets scale 3.
				canvas.setScale(scaleGauge.value+1);
				Main.display.setCurrent(canvas);
			}
			else
			{
				showOtherMenu();
			}
			scaleForm = null;
			scaleGauge = null;
		}
		
		else if (source == fileBrowser)
		{
			if (id > 0)
			{
				// The label is a root name, a folder name ending in '/', "..", or an image file
				// name; only names passing isImageFile are opened.
				String p = fileBrowser.labelAt(fileBrowser.selectedIndex());
				if (isImageFile(p))
				{
					// For "photo.jpg" the base name becomes "photo", which the next save form
					// offers as the file name.
					baseFileName = p.substring(0, p.lastIndexOf('.'));
					try
					{
						FileConnection fc = (FileConnection)Connector.open("file:///" + Settings.currentPath + p, Connector.READ);
						InputStream is = fc.openInputStream();
						fc.close();
						
						// The format argument is -1 for everything except names ending in bmp,
						// which get 0.
						int format = -1;
						if (p.toLowerCase().endsWith("bmp")) format = 0;
						
						// Only a successful load clears the list and shows the canvas; a failed
						// load or an IOException leaves the browser on screen.
						if (ImageLoader.loadImage(is, format))
						{
							fileBrowser.clear();
							Main.display.setCurrent(canvas);
						}
					}
					catch (IOException ioe) {}
				}
				else
				{
					String dir = p;
					// At the root the chosen entry is a root name such as "e:/", which becomes the
					// whole path.
					if(Settings.currentPath.equals("/"))
					{
						Settings.currentPath = dir;
					}
					else if(dir.equals(".."))
					{
						// Searching back from length-2 skips the trailing slash and finds the
						// parent's slash. Example: "e:/photos/" (length 10) finds '/' at 2 and
						// becomes "e:/"; "e:/" finds none before index 1 and returns to the root
						// "/".
						int i = Settings.currentPath.lastIndexOf('/', Settings.currentPath.length()-2);
						if(i != -1)
						{
							Settings.currentPath = Settings.currentPath.substring(0, i+1);
						}
						else
						{
							Settings.currentPath = "/";
						}
					}
					else
					{
						// Folder names already end with '/', so appending keeps the path ending in
						// a slash.
						Settings.currentPath += dir;
					}
					showFileBrowser();
				}
			}
			else
			{
				showMainMenu();
			}
		}
		
		else if (source == instrumentList)
		{
			if (id > 0)
			{
				// номер инструмента: группы идут подряд (6 - рисование, 3 - выделение)
				switch (instrumentList.selectedGroup())
				{
				case 0:
					canvas.toolSlots[canvas.activeSlot] = instrumentList.selectedItem();
					break;
				case 1:
					// Tool ids continue across rows: selectedItem 1 in the selection row stores 6,
					// and item 0 in the fill row stores 8.
					canvas.toolSlots[canvas.activeSlot] = instrumentList.selectedItem() + 5;
					break;
				case 2:
					canvas.toolSlots[canvas.activeSlot] = instrumentList.selectedItem() + 8;
					break;
				}
			}
			Main.display.setCurrent(canvas);
		}
		
		else if(source == saveForm)
		{
			if (id > 0)
			{
				// The typed name replaces baseFileName before the extension is chosen.
				baseFileName = fileNameField.getText();
				String format = null;
				switch(formatChoice.selectedIndex)
				{
					case 0: format = ".bmp"; break;
					case 1:
						format = ".png";
						// The PNG colour type is derived from the choice index: 0 stays 0, 1
						// becomes 2 and 2 becomes 3; onValueChanged maps it back with colorType-1.
						ImageSaver.colorType = colorTypeChoice.selectedIndex == 0 ? 0 : colorTypeChoice.selectedIndex + 1;
						break;
					case 2: format = ".gif";
							break;
					case 3: format = ".jpg";
						ImageSaver.quality = qualityGauge.value;
						break;
					// An unknown format index returns at once, skipping the save and the clean-up
					// below.
					default: return;
				}
				ImageSaver.save(pathField.getText() + baseFileName + format, formatChoice.selectedIndex);
				Main.display.setCurrent(canvas);
			}
			else
			{
				showMainMenu();
			}
			// All save widgets are dropped so the next opening rebuilds the form with the current
			// path and base name.
			saveForm = null;
			fileNameField = pathField = null;
			formatChoice = null;
			qualityGauge = null;
			colorTypeChoice = null;
		}
		
		else if (source == adjustMenu)
		{
			if (id > 0)
			{
				if (adjustDialog == null)
				{
					adjustDialog = new ParamDialog((byte)3);
					adjustDialog.setListener(instance);
				}
				// adjustIndex must be set before setupAdjustDialog and applyAdjustment, since both
				// switch on it.
				adjustIndex = adjustMenu.selectedIndex();
				setupAdjustDialog();
				
				// The adjustment is applied once with the starting slider values, and the dialog
				// appears only if that did not run out of memory.
				if (applyAdjustment())
				{
					Main.display.setCurrent(adjustDialog);
				}
			}
			else
			{
				showOtherMenu();
				// Clearing the menu reference after leaving makes showAdjustmentMenu build it
				// again next time.
				adjustMenu = null;
			}
		}
		else if(source == adjustDialog)
		{
			// Confirming drops the menu so it is rebuilt later; cancelling reopens the same
			// adjustments menu.
			if(id > 0)
				adjustMenu = null;
			else
				showAdjustmentMenu();
		}
		
		else if (source == effectMenu)
		{
			if(id > 0)
			{
				if (filterDialog == null)
				{
					filterDialog = new ParamDialog((byte)1);
					filterDialog.setListener(this);
				}
				// filterIndex chooses both the slider set and the filter, so it is set before
				// either call.
				filterIndex = effectMenu.selectedIndex();
				setupFilterDialog();
				if (applyFilter())
				{
					Main.display.setCurrent(filterDialog);
				}
			}
			else
			{
				Main.display.setCurrent(canvas);
				effectMenu = null;
			}
		}
		else if (source == filterDialog)
		{
			if(id > 0)
				effectMenu = null;
			else
				showEffectMenu();
		}
		
		else if (source == warpMenu)
		{
			if(id > 0)
			{
				if (warpDialog == null)
				{
					warpDialog = new ParamDialog((byte)2);
					warpDialog.liveUpdate = false;
					warpDialog.setListener(this);
				}
				// warpIndex is set before setupWarpDialog and applyWarp, which both switch on it.
				warpIndex = warpMenu.selectedIndex();
				setupWarpDialog();
				
				if (applyWarp())
				{
					Main.display.setCurrent(warpDialog);
				}
			}
			else
			{
				showOtherMenu();
				warpMenu = null;
			}
		}
		else if(source == warpDialog)
		{
			if(id > 0)
				warpMenu = null;
			else
				showWarpMenu();
			// Unlike the adjust and effect dialogs, the warp dialog is dropped on every close and
			// created again next time.
			warpDialog = null;
		}
		else if(source == rotateDialog)
		{
			if(id <= 0)
			{
				showOtherMenu();
			}
			// A positive id leaves the display as it is here; only back returns to the other menu,
			// and the dialog is dropped either way.
			rotateDialog = null;
		}
		
		else if (source == gradientMenu)
		{
			if (id > 0)
			{
				canvas.gradientType = gradientMenu.selectedIndex();
			}
			Main.display.setCurrent(canvas);
			gradientMenu = null;
		}
		
		else if (source == floodForm)
		{
			if (id > 0)
			{
				// Tolerance is stored only on confirm, but the form and gauge are dropped in both
				// cases.
				canvas.toleranceValue = toleranceGauge.value;
			}
			Main.display.setCurrent(canvas);
			floodForm = null;
			toleranceGauge = null;
		}
		
		else if (source == primitiveForm)
		{
			if (id > 0)
			{
				canvas.antialias = primitiveCheck.checked[0];
				canvas.fill = primitiveCheck.checked[1];
				if (diameterGauge != null)
				{
					canvas.diameter = diameterGauge.value+1;
				}
			}
			Main.display.setCurrent(canvas);
			
			primitiveForm = null;
			primitiveCheck = null;
			diameterGauge = null;
		}
		
		else if (source == selectionMenu)
		{
			if (id > 0)
			{
				switch (selectionMenu.selectedIndex())
				{
				case 0:
					// Bounds are inclusive, so width is right-left+1. Cut copies the selection to
					// the clipboard, erases it and marks the canvas dirty.
					selectionTool.copy(canvas.selection.left, canvas.selection.top,
						canvas.selection.right-canvas.selection.left+1, canvas.selection.bottom-canvas.selection.top+1);
					selectionTool.erase();
					canvas.dirty = true;
					break;
					
				case 1:
					selectionTool.copy(canvas.selection.left, canvas.selection.top, canvas.selection.right-canvas.selection.left+1,
						canvas.selection.bottom-canvas.selection.top+1);
					break;
					
				case 2:
					// Paste hands the screen to the selection tool and returns early, so
					// selectionMenu is kept; the tool's own command comes back through the
					// selectionTool branch below.
					Main.display.setCurrent(selectionTool);
					return;
					
				case 3:
					selectionTool.erase();
					canvas.dirty = true;
					break;
					
				case 4:
					selectionTool.clearClipboard();
					break;
				}
			}
			Main.display.setCurrent(canvas);
			selectionMenu = null;
		}
		
		else if (source == selectionTool)
		{
			if (id > 0)
			{
				// A confirmed paste marks the canvas dirty; cancel just returns to the canvas.
				canvas.dirty = true; 
			}
			Main.display.setCurrent(canvas);
		}
		
		else if (source == backgroundMenu)
		{
			if (id > 0)
			{
				// Index 0 black, 1 gray, 2 white, stored in a static field of ImageCanvas.
				ImageCanvas.background = backgroundMenu.selectedIndex();
				canvas.dirty = true;
				Main.display.setCurrent(canvas);
			}
			else
				showOtherMenu();
			backgroundMenu = null;
		}
		
		else if (source == paintModeMenu)
		{
			if (id > 0)
			{
				canvas.paintMode = (byte)paintModeMenu.selectedIndex();
				Main.display.setCurrent(canvas);
			}
			else
				showOtherMenu();
			paintModeMenu = null;
		}
		
		else if (source == toolPanel)
		{
			if (id > 0)
			{
				canvas.toolSlots[canvas.activeSlot] = toolPanel.getSelected();
			}
			Main.display.setCurrent(canvas);
			toolPanel = null;
		}
		
		else if (source == settingsForm)
		{
			if (id > 0)
			{
				// An empty field stores 0 rather than keeping the old value. The canvas is reset
				// after the new bStep is stored and startHC runs after the new heapLimit, so each
				// call sees its updated setting.
				if (!bstepField.getText().equals(""))
				{
					Settings.bStep = Integer.parseInt(bstepField.getText());
				}
				else
				{
					Settings.bStep = 0;
				}
				ImageCanvas.reset();
				
				
				if (!heapField.getText().equals(""))
				{
					Settings.heapLimit = Integer.parseInt(heapField.getText());
				}
				else
				{
					Settings.heapLimit = 0;
				}
				Main.midlet.startHC();
			}
			
			showMainMenu();
			
			settingsForm = null;
			bstepField = null;
			heapField = null;
		}
		
		System.gc();
	}
	
	/**
	 * Reacts to edits inside open forms: keeps the two size fields in ratio, refreshes gauge
	 * labels, and swaps the save form's format-specific widget.
	 */
	public final void onValueChanged(Object source)
	{
		if (source == imageSizeForm)
		{
			if(proportionCheck.checked[0])
			{
				// Index 0 is the width field and 1 the height field, the order they were appended
				// to imageSizeForm.
				switch(imageSizeForm.focusedIndex())
				{
				case 0:
					{
						int nw = 0;
						if (!widthField.getText().equals(""))
						{
							nw = Integer.parseInt(widthField.getText());
						}
						// Integer division truncates: for a 200x100 image, width 50 gives height
						// 100*50/200 = 25 and width 3 gives 1. An empty field counts as 0, which
						// sets the other field to 0.
						int nh = canvas.height * nw / canvas.width;
						heightField.setText(nh + "");
					}
					break;
					
				case 1:
					{
						int nh = 0;
						if (!heightField.getText().equals(""))
						{
							nh = Integer.parseInt(heightField.getText());
						}
						// Same ratio the other way: height 25 on a 200x100 image gives width
						// 200*25/100 = 50.
						int nw = canvas.width * nh / canvas.height;
						widthField.setText(nw + "");
					}
					break;
				}
			}
		}
		else if (source == scaleForm)
		{
			// The label shows value+1, the scale that confirming will set.
			scaleGauge.label = Localizer.get("scale") + (scaleGauge.value+1);
		}
		else if (source == floodForm)
		{
			toleranceGauge.label = Localizer.get("tolerance") + toleranceGauge.value;
		}
		else if (source == primitiveForm)
		{
			// Only the diameter gauge at item 0 has a number in its label to refresh.
			if (primitiveForm.focusedIndex() == 0)
			{
				diameterGauge.label = Localizer.get("diameter") + (diameterGauge.value+1);
			}
		}
		else if(source == saveForm)
		{
			// Item 2 is the format choice; items 0 and 1 are the path and file name.
			if(saveForm.focusedIndex() == 2)
			{
				// Removes any widget added for a previous format, keeping path, name and format,
				// before adding the one the new format needs.
				while (saveForm.size() >= 4)
				{
					saveForm.delete(saveForm.size()-1);
				}
				
				switch (formatChoice.selectedIndex)
				{
				case 1:
					colorTypeChoice = new ChoiceGroup(Localizer.get("colortype"), new String[] {"Greyscale", "Truecolor", "Indexed"});
					// Inverse of the save mapping: colorType 0 shows Greyscale, 2 Truecolor and 3
					// Indexed.
					colorTypeChoice.selectedIndex = ImageSaver.colorType == 0 ? 0 : ImageSaver.colorType-1;
					saveForm.append(colorTypeChoice);
					break;

				case 3:
					// JPEG quality uses a gauge up to 10 seeded from ImageSaver.quality; BMP and
					// GIF get no extra widget.
					qualityGauge = new Gauge(Localizer.get("file_quality"), ImageSaver.quality, 10);
					saveForm.append(qualityGauge);
					break;
				}
			}
		}
	}
	
	/**
	 * Rebuilds warpDialog's sliders for warpIndex. Slider order is the valueAt order applyWarp
	 * reads, so adding or moving one means changing both; the quality slider always starts at 1
	 * and is not remembered.
	 */
	public static void setupWarpDialog()
	{
		switch (warpIndex)
		{
		case 0: // water
			{
				warpDialog.clear();
				warpDialog.addSlider(Localizer.get("radius"), 30, 200, warpRadius, 1, true);
				warpDialog.addSlider(Localizer.get("amplitude"), 1, 10, amplitude, 1, true);
				warpDialog.addSlider(Localizer.get("wavelength"), 4, 40, wavelength, 1, true);
				warpDialog.addSlider(Localizer.get("quality"), 0, 3, 1, 1, true);
				
				// Centres the warp on the middle of the image, and the same radius seeds the
				// preview size.
				warpDialog.setCenter(0.5f, 0.5f, (byte)0);
				warpDialog.setPreviewRadius(warpRadius);
			}
				break;
				
		case 1: // bulge
			{
				warpDialog.clear();
				warpDialog.addSlider(Localizer.get("radius"), 30, 200, warpRadius, 1, true);
				warpDialog.addSlider(Localizer.get("quality"), 0, 3, 1, 1, true);
				
				warpDialog.setCenter(0.5f, 0.5f, (byte)0);
				warpDialog.setPreviewRadius(warpRadius);
			}
				break;
				
		case 2: // sphere
			{
				warpDialog.clear();
				warpDialog.addSlider(Localizer.get("radius"), 30, 200, sphereRadius, 1, true);
				warpDialog.addSlider(Localizer.get("refraction_index"), 15, 40, refractionIndex, 5, true);
				warpDialog.addSlider(Localizer.get("quality"), 0, 3, 1, 1, true);
				
				warpDialog.setCenter(0.5f, 0.5f, (byte)1);
				warpDialog.setPreviewRadius(sphereRadius);
			}
				break;
				
		// Marble sets no centre or preview radius; its scale slider reuses scaleFactor, the value
		// Crystallize and Contour also remember.
		case 3: // marble
			{
				warpDialog.clear();
				warpDialog.addSlider(Localizer.get("scale"), 2, 15, scaleFactor, 1, true);
				warpDialog.addSlider(Localizer.get("quality"), 0, 3, 1, 1, true);
			}
				break;
				
		// Pinch sets a centre but no preview radius; its angle is the same field emboss, relief
		// and smear use, and amount runs from -10 to 10.
		case 4: // pinch
			{
				warpDialog.clear();
				warpDialog.addSlider(Localizer.get("radius"), 30, 200, warpRadius, 1, true);
				warpDialog.addSlider(Localizer.get("angle"), 0, 90, angle, 1, true);
				warpDialog.addSlider(Localizer.get("amount"), -10, 10, amount, 1, true);
				warpDialog.addSlider(Localizer.get("quality"), 0, 3, 1, 1, true);
				
				warpDialog.setCenter(0.5f, 0.5f, (byte)0);
			}
			break;
		}
	}
	
	/**
	 * Reads warpDialog's sliders into the remembered fields and runs the chosen warp on warpOps,
	 * created on first use. Returns false on OutOfMemoryError, and the caller then does not show
	 * the dialog.
	 */
	public static boolean applyWarp()
	{
		try
		{
			if (warpOps == null)
			{
				warpOps = new CanvasHolder();
			}
			
			switch (warpIndex)
			{
			case 0: // water
				warpRadius = warpDialog.valueAt(0);
				amplitude = warpDialog.valueAt(1);
				wavelength = warpDialog.valueAt(2);
				// method is declared in case 0 but its scope is the whole switch block, so later
				// cases assign it before use; it always holds the quality slider.
				int method = warpDialog.valueAt(3);
				
				// Amplitude is divided by 10, so slider value 3 gives 0.3.
				warpOps.water(warpDialog.centerX(), warpDialog.centerY(), warpRadius, amplitude/10f, wavelength, method);
				break;
				
			case 1: // bulge
				{
					warpRadius = warpDialog.valueAt(0);
					method = warpDialog.valueAt(1);
					
					warpOps.bulge(warpDialog.centerX(), warpDialog.centerY(), warpRadius, method);
				}
				break;
				
			case 2: // sphere
				{
					sphereRadius = warpDialog.valueAt(0);
					// One radius slider feeds both the sphere and refraction radii, so the two are
					// always equal.
					refractionRadius = warpDialog.valueAt(0);
					refractionIndex = warpDialog.valueAt(1);
					method = warpDialog.valueAt(2);
					// Index 20 gives a coefficient of 2.0; the 15..40 slider with step 5 covers
					// 1.5 to 4.0.
					float refractionCoeff = refractionIndex/10f;
					
					warpOps.sphere(warpDialog.centerX(), warpDialog.centerY(), refractionCoeff, sphereRadius, refractionRadius, method);
				}
				break;
				
			case 3: // marble
				{
					scaleFactor = warpDialog.valueAt(0);
					method = warpDialog.valueAt(1);
				
					warpOps.turbulence(scaleFactor, method);
				}
				break;
				
			case 4: // pinch
				{
					warpRadius = warpDialog.valueAt(0);
					angle = warpDialog.valueAt(1);
					amount = warpDialog.valueAt(2);
					method = warpDialog.valueAt(3);
					
					// Amount -10..10 becomes -1.0..1.0; the default 5 gives 0.5.
					warpOps.pinch(warpDialog.centerX(), warpDialog.centerY(), angle, warpRadius, amount/10f, method);
				}
				break;
			}
				
			System.gc();
			// Takes the title from warpMenu, so warpMenu must be non-null when this runs.
			warpDialog.setTitle(warpMenu.labelAt(warpIndex));
			return true;
		}
		catch (OutOfMemoryError oome)
		{
			return false;
		}
	}
	
	/**
	 * Rebuilds adjustDialog's sliders for adjustIndex in the valueAt order applyAdjustment reads.
	 * Sepia gets no sliders, and the balance and opacity sliders always start at 0.
	 */
	public static void setupAdjustDialog()
	{
		switch (adjustIndex)
		{
		// квантизация
		case 0:
			{
				adjustDialog.clear();
				adjustDialog.addSlider(Localizer.get("num_colors"), 1, 1024, numColors, 1, true);
				// Quality 0, 1 or 2 selects the method branch in applyAdjustment's quantizer case.
				adjustDialog.addSlider(Localizer.get("quality"), 0, 2, 0, 1, true);
			}
			break;

		// инвертировать цвета
		case 1:
			{
				adjustDialog.clear();
				adjustDialog.addSlider(Localizer.get("r_channel"), 0, 1, rChannel, 1, false);
				adjustDialog.addSlider(Localizer.get("g_channel"), 0, 1, gChannel, 1, false);
				adjustDialog.addSlider(Localizer.get("b_channel"), 0, 1, bChannel, 1, false);
			}
			break;
				
			// изменить контраст
		case 2:
			{
				adjustDialog.clear();
				// Contrast 10..100 is divided by 10 when applied, giving factors 1.0 to 10.0.
				adjustDialog.addSlider(Localizer.get("value"), 10, 100, contrast, 1, true);
			}
			break;
				
			// изменить яркость
		case 3:
			{
				adjustDialog.clear();
				adjustDialog.addSlider(Localizer.get("value"), -100, 100, brightness, 1, true);
			}
			break;
				
			// сепия
		case 4:
			{
				adjustDialog.clear();
			}
			break;
				
			// постеризация
		case 5:
			{
				adjustDialog.clear();
				adjustDialog.addSlider(Localizer.get("value"), 5, 50, posterizeStep, 1, true);
			}
			break;
				
			// баланс цветов
		case 6:
			{
				adjustDialog.clear();
				adjustDialog.addSlider(Localizer.get("r_channel"), -255, 255, 0, 1, true);
				adjustDialog.addSlider(Localizer.get("g_channel"), -255, 255, 0, 1, true);
				adjustDialog.addSlider(Localizer.get("b_channel"), -255, 255, 0, 1, true);
			}
			break;
				
		// резкость
		case 7:
			{
				adjustDialog.clear();
				adjustDialog.addSlider(Localizer.get("value"), 1, 8, sharpenAmount, 1, true);
			}
			break;
				
		// прозрачность
		case 8:
			{
				adjustDialog.clear();
				adjustDialog.addSlider(Localizer.get("value"), -128, 128, 0, 1, true);
			}
			break;
		}
	}
	
	/**
	 * Snapshots the selected rectangle into PixelBuffer, reads the sliders into the remembered
	 * fields and runs the chosen adjustment. Returns false on OutOfMemoryError so the caller skips
	 * showing the dialog.
	 */
	public static boolean applyAdjustment()
	{
		try
		{
			if (colorOps == null)
			{
				colorOps = new ImageFilters();
			}
			// The selection is inclusive, so width is right-left+1; left=10 and right=19 give 10 pixels.
			PixelBuffer.snapshot(canvas.selection.left, canvas.selection.top, canvas.selection.right-canvas.selection.left+1, canvas.selection.bottom-canvas.selection.top+1);
			
			switch (adjustIndex)
			{
				// квантизировать изображение
			case 0:
				{
					// numColors is remembered for the next opening; the quality method is not.
					numColors = adjustDialog.valueAt(0);
					int method = adjustDialog.valueAt(1);
					ColorQuantizer quant;
					
					int width = PixelBuffer.width;
					int height = PixelBuffer.height;
					switch (method) {
					case 0:
					case 1: // заменить каждый пиксель ближайшим цветом палитры
						// Methods 0 and 1 both build the palette from the snapshot, differing only
						// in the flag method == 1; each selected pixel is then replaced by its
						// nearest palette colour.
						quant = new ColorQuantizer(PixelBuffer.pixels, width, height, numColors, method == 1, true);
						int[] pal = quant.palette();
						for (int j=0; j<height; j++) {
							for (int i=0; i<width; i++) {
								// Pixels are row-major, at index i + j*width; only selected ones change.
								if (canvas.isSelected(PixelBuffer.indexAt(i, j)))
									PixelBuffer.pixels[i+j*width] = pal[quant.nearestIndex(PixelBuffer.pixels[i+j*width])];
							}
						}
						// This break leaves only the inner switch; the outer case's own break
						// follows.
						break;
						
					// Method 2 hands the palette to EffectOps.applyPalette and returns early, so
					// it repeats the collection and title steps itself.
					case 2: // применить полученную палитру через EffectOps
						quant = new ColorQuantizer(PixelBuffer.pixels, width, height, numColors, false, true);
						EffectOps.applyPalette(quant.palette());
						System.gc();
						adjustDialog.setTitle(adjustMenu.labelAt(adjustIndex));
						return true;
					}
					System.gc();
				}
				break;
				
				// инвертировать цвета
			case 1:
				rChannel = adjustDialog.valueAt(0);
				gChannel = adjustDialog.valueAt(1);
				bChannel = adjustDialog.valueAt(2);
				// A channel is inverted when its slider is 1.
				colorOps.invertChannels(rChannel == 1, gChannel == 1, bChannel == 1);
				break;
				
				// изменить контраст
			case 2:
				contrast = adjustDialog.valueAt(0);
				// Slider value 15 gives a contrast factor of 1.5.
				colorOps.adjustContrast(contrast/10f);
				break;
				
				// изменить яркость
			case 3:
				brightness = adjustDialog.valueAt(0);
				colorOps.brighten(brightness);
				break;
				
				// сепия
			case 4:
				colorOps.sepia();
				break;
				
				// постеризация
			case 5:
				posterizeStep = adjustDialog.valueAt(0);
				colorOps.posterize(posterizeStep);
				break;
				
				// баланс цветов
			case 6:
				// Balance offsets from -255 to 255 are passed directly and not remembered.
				colorOps.shiftChannels(adjustDialog.valueAt(0), adjustDialog.valueAt(1), adjustDialog.valueAt(2));
				break;
				
				// резкость
			case 7:
				sharpenAmount = adjustDialog.valueAt(0);
				colorOps.sharpen(sharpenAmount / 2f);
				break;
				
				// прозрачность
			case 8:
				// Opacity offset from -128 to 128 is passed directly and not remembered.
				colorOps.adjustAlpha(adjustDialog.valueAt(0));
				break;
			}
			System.gc();
			// The title comes from adjustMenu, so adjustMenu must be non-null here.
			adjustDialog.setTitle(adjustMenu.labelAt(adjustIndex));
			return true;
		}
		catch (OutOfMemoryError outofmemory)
		{
			return false;
		}
	}
	
	/**
	 * Rebuilds filterDialog's sliders for filterIndex in the order applyFilter reads them. Several
	 * filters share remembered fields: angle (emboss, relief, smear, pinch), radius (frosted
	 * glass, Gaussian blur), scaleFactor (crystallize, contour, marble) and levels (dither,
	 * diffusion, contour), so one filter's last value seeds the others.
	 */
	public static void setupFilterDialog()
	{
		switch (filterIndex)
		{
		case 0: // масляная живопись
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("brush"), 1, 6, brushSize, 1, true);
				filterDialog.addSlider(Localizer.get("smootnes"), 1, 10, smoothness, 1, true);
			}
			break;
		
		case 1: // детектор границ
			{
				filterDialog.clear();
			}
			break;
			
		case 2: // тиснение
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("angle"), 0, 90, angle, 1, true);
			}
			break;
			
		case 3: // матовое стекло
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("radius"), 1, 6, radius, 1, true);
			}
			break;
			
		case 4: // рельеф
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("angle"), 0, 90, angle, 1, true);
			}
			break;
		case 5: // размытие по Гауссу
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("radius"), 1, 6, radius, 1, true);
			}
			break;
			
		case 6: // кристаллизация
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("grid"), 1, 4, gridSize, 1, false);
				filterDialog.addSlider(Localizer.get("scale"), 3, 20, scaleFactor, 1, true);
				filterDialog.addSlider(Localizer.get("fade_edges"), 0, 1, fadeEdges, 1, false);
				filterDialog.addSlider(Localizer.get("randomness"), 0, 10, randomness, 1, true);
			}
			break;
			
		case 7: // смазывание
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("shape"), 0, 3, shape, 1, false);
				filterDialog.addSlider(Localizer.get("distance"), 1, 20, distance, 1, true);
				filterDialog.addSlider(Localizer.get("angle"), 0, 90, angle, 1, true);
			}
			break;
		case 8: // медиана
			{
				filterDialog.clear();
			}
			break;
			
		case 9: // хром
			{
				filterDialog.clear();
			}
			break;
			
		case 10: // пороговое значение
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("lower_threshold"), 1, 128, lowerThreshold, 1, true);
				filterDialog.addSlider(Localizer.get("upper_threshold"), 1, 255, upperThreshold, 1, true);
			}
			break;
			
		case 11: // соляризация
			{
				filterDialog.clear();
			}
			break;
			
		case 12: // дизеринг
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("levels"), 2, 32, levels, 1, true);
				// The colour slider is a 0/1 flag shared by dither and diffusion through
				// colorFlag.
				filterDialog.addSlider(Localizer.get("color"), 0, 1, colorFlag, 1, false);
			}
			break;
		
		case 13: // дизеринг Флойда-Стейнберга
			{
				filterDialog.clear();
			}
			break;
			
		case 14: // zoom blur
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("radius"), 10, 100, blurRadius, 5, true);
			}
			break;
			
		case 15: // диффузия
		{
			filterDialog.clear();
			filterDialog.addSlider(Localizer.get("levels"), 2, 32, levels, 1, true);
			filterDialog.addSlider(Localizer.get("color"), 0, 1, colorFlag, 1, false);
		}
		break;
		
		case 16: // контур
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("levels"), 2, 32, levels, 1, true);
				filterDialog.addSlider(Localizer.get("scale"), 3, 20, scaleFactor, 1, true);
			}
			break;
			
		case 17: // удаление красных глаз
			{
				filterDialog.clear();
				filterDialog.addSlider(Localizer.get("tolerance"), 20, 100, tolerance, 2, true);
				filterDialog.addSlider(Localizer.get("saturation"), 20, 100, saturation, 2, true);
			}
			break;
			
		case 18: // минимум
			{
				filterDialog.clear();
			}
			break;
		}
	}
	
	/**
	 * Snapshots the selection, reads filterDialog's sliders into the remembered fields and runs
	 * the filter; some filters are static EffectOps calls and others go through effectOps, built
	 * on first use. Returns false on OutOfMemoryError.
	 */
	public static boolean applyFilter()
	{
		try
		{
			if (effectOps == null)
			{
				effectOps = new EffectOps();
			}
			
			PixelBuffer.snapshot(canvas.selection.left, canvas.selection.top, canvas.selection.right-canvas.selection.left+1, canvas.selection.bottom-canvas.selection.top+1);
			
			// Case labels are not in numeric order, but each matches its effect menu index;
			// reordering the menu means renumbering these cases.
			switch (filterIndex)
			{
			// масляная живопись
			case 0:
				brushSize = filterDialog.valueAt(0);
				smoothness = filterDialog.valueAt(1);
					
				EffectOps.oilPaint(brushSize, smoothness);
				break;
			
			// детектор границ
			case 1:
				EffectOps.edgeDetect();
				break;
				
			// рельеф
			case 4:
				angle = filterDialog.valueAt(0);
				EffectOps.relief(angle);
				break;
				
			// тиснение
			case 2:
				angle = filterDialog.valueAt(0);
				EffectOps.emboss(angle);
				break;
				
			// кристаллизация
			case 6:
				gridSize = filterDialog.valueAt(0);
				scaleFactor = filterDialog.valueAt(1);
				fadeEdges = filterDialog.valueAt(2);
				randomness = filterDialog.valueAt(3);
				effectOps.crystallize(gridSize, scaleFactor, fadeEdges == 1, randomness);
				break;
				
			// размытие по Гауссу
			case 5:
				radius = filterDialog.valueAt(0);
				EffectOps.gaussianBlur(radius);
				break;
				
			// смазывание
			case 7:
				shape = filterDialog.valueAt(0);
				distance = filterDialog.valueAt(1);
				angle = filterDialog.valueAt(2);
				EffectOps.smear(shape, distance, angle);
				break;
				
			// медиана
			case 8:
				effectOps.median();
				break;
				
			// хром
			case 9:
				effectOps.chrome();
				break;
				
			// матовое стекло
			case 3:
				radius = filterDialog.valueAt(0);
				EffectOps.frostedGlass(radius);
				break;
				
			// пороговое значение
			case 10:
				lowerThreshold = filterDialog.valueAt(0);
				upperThreshold = filterDialog.valueAt(1);
				EffectOps.threshold(lowerThreshold, upperThreshold);
				break;
				
			// соляризация
			case 11:
				effectOps.solarize();
				break;
					
			// дизеринг
			case 12:
				levels = filterDialog.valueAt(0);
				colorFlag = filterDialog.valueAt(1);
				effectOps.dither(colorFlag == 1, levels);
				break;
				
			// чёрно-белая палитра
			case 13:
				// The Floyd Steinberg entry maps pixels through a two-colour palette of opaque
				// black and opaque white, with no sliders.
				EffectOps.applyPalette(new int[] { 0xFF000000, 0xFFFFFFFF });
				break;
			
			// zoom blur
			case 14:
				blurRadius = filterDialog.valueAt(0);
				EffectOps.zoomBlur(blurRadius);
				break;
				
			// диффузия
			case 15:
				levels = filterDialog.valueAt(0);
				colorFlag = filterDialog.valueAt(1);
				EffectOps.diffusion(colorFlag == 1, levels);
				break;
				
			// контур
			case 16:
				levels = filterDialog.valueAt(0);
				scaleFactor = filterDialog.valueAt(1);
				EffectOps.contour(levels, scaleFactor);
				break;
				
			// удаление красных глаз
			case 17:
				tolerance = filterDialog.valueAt(0);
				saturation = filterDialog.valueAt(1);
				effectOps.colorReplace(tolerance, saturation);
				break;
				
			// минимум
			case 18:
				EffectOps.minimum();
				break;
			}
			System.gc();
			filterDialog.setTitle(effectMenu.labelAt(filterIndex));
			return true;
		}
		catch (OutOfMemoryError oome)
		{
			// Dropping the snapshot before the collection frees its pixel copy after a failed
			// filter.
			PixelBuffer.pixels = null;
			System.gc();
			return false;
		}
	}
	
	/**
	 * Reads the angle from slider 0 and the crop flag from slider 1 and rotates; only the flag is
	 * remembered.
	 */
	public static boolean applyRotate()
	{
		try
		{
			cutRotate = rotateDialog.valueAt(1);
			ImageTransforms.rotate(rotateDialog.valueAt(0), 0.5, cutRotate == 1);
			System.gc();
			return true;
		}
		catch(OutOfMemoryError oome)
		{
			return false;
		}
	}
	
	/**
	 * Operation objects created on first use by the apply methods.
	 */
	private static ImageTransforms imageOps;
	private static EffectOps effectOps;
	private static CanvasHolder warpOps;
	private static ImageFilters colorOps;
	
	/**
	 * Indexes into the adjust, effect and warp menus, set by onCommand before the setup and apply
	 * calls that switch on them.
	 */
	public static int adjustIndex, filterIndex, warpIndex;
	/**
	 * Remembered slider values, static so each dialog reopens with the last applied settings.
	 */
	private static int rChannel, gChannel, bChannel, brightness, contrast, posterizeStep, sharpenAmount;
	private static int brushSize, smoothness, angle, radius, gridSize, scaleFactor, shape;
	private static int distance, lowerThreshold, upperThreshold, colorFlag, fadeEdges;
	private static int blurRadius, levels, wavelength, cutRotate, tolerance, saturation;
	private static int warpRadius, amplitude, sphereRadius, refractionRadius, refractionIndex, randomness, numColors, amount;
	
	
	
	
	
	
	private static final byte ABUFFER[] =
	{
		71, 114,  97, 102,  83, 104, 111, 116,  10,  10, -48, -92, -47, -125, -48, -67, -48, -70, -47, -122, -48, -72,
	   -48, -66, -48, -67, -48, -80, -48, -69, -47, -116, -48, -67, -47, -117, -48, -71,  32, -48, -72,  32, -48, -65,
	   -47, -128,-48, -66, -47, -127, -47,-126, -48, -66, -48, -71,  32, -48, -78,  32, -48, -72, -47, -127, -48, -65,
	   -48, -66, -48, -69, -47, -116, -48, -73, -48, -66, -48, -78, -48, -80, -48, -67, -48, -72, -48, -72,  32,-48,
	   -77, -47, -128, -48, -80, -47, -124, -48, -72, -47, -121, -48, -75, -47, -127, -48, -70, -48, -72, -48, -71,
	  32, -47, -128, -48, -75, -48, -76, -48, -80, -48, -70, -47, -126, -48, -66, -47,-128, 32, -48, -76, -48, -69,
	 -47, -113, 32, -47, -126, -48, -75, -48, -69, -48, -75, -47, -124, -48, -66, -48, -67, -48, -66, -48, -78, 32,
	 -47, -127, 32, 106,  50, 109, 101, 46, 10, 10, -48, -97, -48, -66, -48, -68, -48, -66, -47, -119, -47, -116, 32,
	 -48, -65, -47, -128, -48, -66, -48, -75, -48, -70, -47, -126, -47, -125, 58, 10,  82,  49,  56,  48,  51,  52,  54,
	  48,  54,  52,  56,  52,  50, 10,  90,  49,  50,  52,  53,  50,  56,  48,  49,  50,  55,  57,  53, 10, 10,
											 -48, -95, -48, -80, -48, -71, -47, -126, 58,  32, 119, 119, 119,
	  46, 110, 101, 111,  45, 115, 111, 102, 116,  46, 110, 101, 116,  46, 114, 117,  10, 10, 40,  99, 41, 83, 104, 97,
	 115, 104, 107, 105, 110,  32,  73, 103, 111, 114,  32,  50, 111,  49, 111
	};
}
