/*
 * A catalogue of toolbar images. Each constant pairs an image file name with the text used for a
 * button and a tooltip. Tools_Bitmap reads these three public fields to build icons and buttons.
 * Several constants share one file, such as 42.png for both toggle states and 77.png for
 * Navigation and Gravity, so they differ only in their text.
 */
package com.BrasaLin.Tools;

public enum BitmapEnum
{
	Job("Flow block.png","????","????"),
	JavaSeis("JavaSeis.png","????","????"),
	SPS("65.png","????","????"),
	SEGY("Segy.png","????","????"),
	GPU("cuda.png","????","????"),
	Dog("Dog.png","????","????"),
	Qualavo("flatironsicon1.jpg","????","????"),
	RedStar("Red star.png","????","????"),
	/**
	 * Both toggle constants use the same image and differ only in text. makeButton shows the image
	 * when it loads, so this text is visible only when the file is missing.
	 */
	Toggle_OnState("42.png","Turn off","Turn off"),
	Toggle_OffState("42.png","Turn on","Turn on"),
	Gear("Gear.png","Batch","Batch"),
	Mouse("Mouse.png","Mouse","Mouse"),
	ImportedTable("Database.png","Imported Table","Imported Table"),
	ShotTable("Bomb.png","Shot Table","Shot Table"),
	ReceiverTable("Call.png","Receiver Table","Receiver Table"),
	Bricks("Bricks.png","Bricks","Bricks"),
	Stack("12.png","Stack","Create new stack"),
	Semblance("semblance.png","Semblance","Semblance options"),
	Monitor("23.png","Monitor","Monitor"),
	Snapshot("66.png","Snapshot","Snapshot options"),
	Profile("32.png","Profiles","Profile selection"),
	Info("Info.png","Info","Information"),
	Wiggle("Yin-Yang.png","Wiggle","Wiggle display options"),
	PreviousPicks("68.png","PreviousPicks","PreviousPicks"),
	Navigation("77.png","Navigation","Navigation"),
	PickerPlotExtra("74.png","PickerPlotExtra","Visible picks, header plots"),
	Attributes("3.png","Attributes","Attributes"),
	Gravity("77.png","Gravity","Gravity"),
	Reflection("Best.png","Reflection","Reflection statics"),
	PickControl("Login.png","Wiggle","Wiggle display options"),
	Axis("Statistics.png","Axis","Select horizontal axis"),
	Sequence("61.png","Sequence","Ensemble processing sequence"),
	TaskList("Task list.png","TaskList","TaskList"),
	ScanLeft("56.png","Scan left","ScanLeft"),
	ScanRight("57.png","Scan right","ScanRight"),
	ScanHalt("Stop.png","Scan halt","ScanHalt"),
	MoveLeft("tinyleft.png","Move left","Move left"),
	MoveRight("tinyright.png","Move right","Move right"),
	ExpandWindow("tinyexpand.png","Expand Window","Expand Window"),
	ContractWindow("tinycontract.png","Contract Window","Contract Window"),
	CloseWindow("tinyclose.png","Close Window","Close Window"),
	Groups("User group.png","Group","Groups"),
	DraggerWidget("Pointer.png","Pointer","Pointer"),
	MoveToLocation("45.png","MoveToLocation","MoveToLocation"),
	Basemap("Globe.png","Basemap","Basemap"),
	Diagram("Diagram.png","Diagram","Diagram"),
	Color("ColorWheel.png","Color","Select color"),
	Lock("27.png","Lock","Lock"),
	Unlock("28.png","Unlock","Unlock"),
	Up("Up.png","Up","Move up"),
	Down("Down.png","Down","Move down"),
	VisibleTraces("OK.png","Visible","Visible"),
	Refresh("Refresh.png","Refresh","Refresh"),
	Add("Add.png","Add","Add"),
	Delete("Delete.png","Delete","Delete"),
	DeleteAll("Trash.png","Delete all","Delete all"),
	ClearDead("Brightness.png","Clear dead","Clear dead zones"),
	SharedColorScale("Globe.png","Colors","Shared color scale options"),
	TraceSamples("Unordered list.png","View trace samples","View trace samples"),
	Windows("64.png","Windows","Windows"),
	Suggestion("3.png","Suggestion","Suggestion"),
	FileOpen("OpenFile.png","Open","File open"),
	FileSave("Save.png","Save","Save file"),
	FileSaveAs("SaveAs.png","Save as","Save to new file"),
	FileNew("Document.png","New","New"),
	Model("model.png","Model","Model parameters")
	;
	
	/**
	 * File name relative to /com/BrasaLin/Windows/Bitmaps/, including any spaces, so renaming
	 * a resource file means changing it here.
	 */
	public final String Bitmap;
	/**
	 * Used as the button caption when the image resource cannot be found. Otherwise it becomes the
	 * ImageIcon description.
	 */
	public final String DefaultText;
	/**
	 * Only the makeButton overloads that take no explicit tooltip use this field. The overloads
	 * that take a toolTip argument ignore it.
	 */
	public final String ToolTip;
	
	/**
	 * Enum constructors are implicitly private, so only the constant list above can supply these
	 * values.
	 */
	private BitmapEnum(String bm,String dt,String tt)
	{
		Bitmap = bm;
		DefaultText = dt;
		ToolTip = tt;
	}
	
}
