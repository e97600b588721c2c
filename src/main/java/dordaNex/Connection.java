package dordaNex;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;

import org.json.JSONWriter;

/**
 * One of the two data model classes, connecting a source event and a destination event
 */

class Connection extends CommonData {
	/**
	 * These two-value enums are the JSON and constructor form, and the constructor turns each into
	 * a boolean field.
	 */
	static enum ShowNameAtSrc {NAME_AT_SRC, NO_NAME_AT_SRC} //for JSON in out and pathway show name
	static enum ShowNameAtDst {NAME_AT_DST, NO_NAME_AT_DST} //for JSON in out and pathway show name
    static enum LineType {DIRECT, WAVY, HELIX} //for JSON in out and pathways
    static enum FwdArrow {FWD_ARROW, NO_FWD_ARROW} //for JSON in out and pathways
    static enum DashType {PLAIN, DOT, DASH, DOT_DASH} //for JSON in out and pathways
    static enum Curve {CURVED, STRAIGHT} //for JSON in out and pathways
    static enum BckArrow {BCK_ARROW, NO_BCK_ARROW} //for JSON in out and pathways
    
	/**
	 * Both name labels start at the same (20, 20) offset.
	 */
	final static Point2D.Double INITIAL_CON_NAME_SRC = new Point2D.Double(20, 20);
	final static Point2D.Double INITIAL_CON_NAME_DST = new Point2D.Double(20, 20);
    //following is bezier control point size for display and clicks
    final double bezCtrlPtSize = 5.0d;
 
	private Event cSrcEvent;
	private Event cDstEvent;

	//this is a serial number to go with the usual source/destination name
	private String index;
	//start and end dates of the connection
	private Dates dates;
    private LineType cLineType; //a JSON property
    private DashType cDashType; //a JSON property
    private boolean cArrowForward; //a JSON property
    private boolean cArrowBack; //a JSON property
    private boolean cCurve; //a JSON property
    private Point2D.Double cBezCtrlPoint; //a JSON property
	private boolean cShowAtSrc; //a JSON property
	private Point2D.Double posNameSource; //a JSON property
	private boolean cShowAtDst; //a JSON property
	private Point2D.Double posNameDestination; //a JSON property
    private Path2D clickPath; //path of connection line in aCanvas origin coords, set every paint
    private Rectangle2D boundsNameSource;
    private Rectangle2D boundsNameDestination;
	//selections
    private boolean srcNameSelected;
    private boolean dstNameSelected;
    private boolean cnSelected;
	//during canvas transforms and zooms, bezier control points change
    //these transformed points are only used during the various mouse event drags
    private Point2D.Double cTransBezCtrlPoint;
    //Path will be regenerated for every paint, so store these two points
    //at front and end of path, for bezier controls and arrow displays
  	private Point2D.Double cSrcEnd; 
  	private Point2D.Double cDstEnd;

	//Constructor
	Connection(String index, String name, String color,
            Event source, LocalDate srcEarlyDate, LocalDate srcLateDate,
			Event dest, LocalDate dstEarlyDate, LocalDate dstLateDate,
            LineType linetype, DashType dashtype,
            FwdArrow arrowForward, BckArrow arrowBack, Curve curve, Point2D.Double ctrlPt,
            ShowNameAtSrc showAtSrc, Point2D.Double posSrc, ShowNameAtDst showAtDst, Point2D.Double posDst
            ) {
        super(name, color);
        this.index = index;
		cSrcEvent = source;
		cDstEvent = dest;
		// The dates are passed in source early, source late, destination early, destination late
		// order.
		dates = new Dates(srcEarlyDate, srcLateDate, dstEarlyDate, dstLateDate);
        cLineType = linetype;
        cDashType = dashtype;
        // Each enum is mapped to a boolean. A null argument throws NullPointerException at equals.
        if(arrowForward.equals(Connection.FwdArrow.FWD_ARROW)) cArrowForward = true;
        else if(arrowForward.equals(Connection.FwdArrow.NO_FWD_ARROW)) cArrowForward = false;
        else cArrowForward = false;
        
        if(arrowBack.equals(Connection.BckArrow.BCK_ARROW)) cArrowBack = true;
        else if(arrowBack.equals(Connection.BckArrow.NO_BCK_ARROW)) cArrowBack = false;
        else cArrowBack = false;
        
        if(curve.equals(Connection.Curve.CURVED)) cCurve = true;
        else if(curve.equals(Connection.Curve.STRAIGHT)) cCurve = false;
        else cCurve = false;
        // The point objects are stored as given, so later changes to the caller's object move the
        // control point or label.
        cBezCtrlPoint = ctrlPt;
        
        if(showAtSrc.equals(Connection.ShowNameAtSrc.NAME_AT_SRC)) cShowAtSrc = true;
        else if(showAtSrc.equals(Connection.ShowNameAtSrc.NO_NAME_AT_SRC)) cShowAtSrc = false;
        else cShowAtSrc = false;
        posNameSource = posSrc;
        
        if(showAtDst.equals(Connection.ShowNameAtDst.NAME_AT_DST)) cShowAtDst = true;
        else if(showAtDst.equals(Connection.ShowNameAtDst.NO_NAME_AT_DST)) cShowAtDst = false;
        else cShowAtDst = false;
        posNameDestination = posDst;

	} //end Connection  Constructor
	
	public Event getSourceEvent() {
		return cSrcEvent;
	}

	public void setSourceEvent(Event sourceEvent) {
		cSrcEvent = sourceEvent;
	}
	
	/**
	 * This returns 1 when the early source date is known and 0 otherwise. The late date is not
	 * consulted.
	 */
	public int getSourceTimelinePoint() {
		if (dates.getSrcEarlyDate() != null) return 1;
		return 0;
	}
	
	//one may not know the value, so we might get back a 0
	public int getDestTimelinePoint() {
		if (dates.getDstEarlyDate() != null) return 1;
		return 0;
	}
	
	public Event getDestEvent() {
		return cDstEvent;
	}

	public void setDestEvent(Event destEvent) {
		cDstEvent = destEvent;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}
	
	public Dates getDates() {
		return dates;
	}

	//This is a flat, fully qualified ID used for getting Connections into and out of maps
	//It is: SourceEventName + "-" + DestEventName + "-" + index
	public String getID() {
		// Map key in the form source-destination-index, e.g. events "A" and "B" with index "2"
		// give "A-B-2".
		return cSrcEvent.getName() + "-" + cDstEvent.getName() + "-" + getIndex();
	}
	
	//This is a flat, fully qualified and readable ID used for Lists etc, not to make Map keys
	//It is: SourceEventName + " -> " + DestEventName + " :" + index
	public String getNiceID() {
		String id = cSrcEvent.getName() + " -> " + cDstEvent.getName() + " :" + getIndex();
		// Readable form such as "A -> B :2", passed through Utils.flatline and not meant as a map
		// key.
		return Utils.flatline(id);
	}
	
	/**
	 * Parameters come in src, idx, dst order but are joined as src-dst-idx, so makeID("A","2","B")
	 * is "A-B-2" and matches getID.
	 */
	public static String makeID(String src, String idx, String dst) { 
		return src + "-" + dst + "-" + idx; 
	}

	public LineType getLineType() {
        return cLineType;
    }

    public void setLineType(LineType lineType) {
        this.cLineType = lineType;
    }

    public DashType getDashType() {
        return cDashType;
    }

    public void setDashType(DashType dashType) {
        this.cDashType = dashType;
    }

    public boolean getArrowForward() {
        return cArrowForward;
    }

    public void setArrowForward(boolean arrowForward) {
        cArrowForward = arrowForward;
    }

    public boolean getArrowBack() {
        return cArrowBack;
    }

    public void setArrowBack(boolean arrowBack) {
        cArrowBack = arrowBack;
    }

    public boolean getCurve() {
        return cCurve;
    }

    public void setCurve(boolean curve) {
        this.cCurve = curve;
    }

    public Point2D.Double getBezCtrlPoint() {
        return cBezCtrlPoint;
    }

    public void setBezCtrlPt(Point2D.Double ctrl) {
        cBezCtrlPoint = ctrl;
    }

    public Point2D.Double getTransBezCtrlPoint() {
        return cTransBezCtrlPoint;
    }

    public void setTransBezCtrlPt(Point2D.Double ctrl) {
        cTransBezCtrlPoint = ctrl;
    }

    public Point2D.Double getSrcEnd() {
        return cSrcEnd;
    }

    public void setSrcEnd(Point2D.Double s) {
        this.cSrcEnd = s;
    }

    public Point2D.Double getDstEnd() {
        return cDstEnd;
    }

    public void setDstEnd(Point2D.Double d) {
        this.cDstEnd = d;
    }

	public Path2D getClickPath() {
		return clickPath;
	}

	public void setClickPath(Path2D path) {
		this.clickPath=path;
	}
	
	/**
	 * Hit test with a 5x5 square centred on the mouse, e.g. (100, 50) tests (97.5, 47.5) to
	 * (102.5, 52.5). It is false while no path has been set.
	 */
	public boolean isClickedConnection(double mouseX, double mouseY) { //for canvas mouse actions
        double mouseW = 5d;
   		  Rectangle2D mouseR = new Rectangle2D.Double(mouseX-mouseW/2d, mouseY-mouseW/2d, mouseW, mouseW);
         if (getClickPath() != null && getClickPath().intersects(mouseR)) {
            return true;
         }
         return false; 
  	}
	
	/**
	 * Same 5x5 test against the source label bounds, false until bounds are set.
	 */
	public boolean isClickedSrcName(double mouseX, double mouseY) { //for canvas mouse actions
        double mouseW = 5d;
   		  Rectangle2D mouseR = new Rectangle2D.Double(mouseX-mouseW/2d, mouseY-mouseW/2d, mouseW, mouseW);
         if (getBoundsNameSource() != null && getBoundsNameSource().intersects(mouseR)) {
            return true;
         }
         return false; 
  	}
	
	public boolean isClickedDstName(double mouseX, double mouseY) { //for canvas mouse actions
        double mouseW = 5d;
   		  Rectangle2D mouseR = new Rectangle2D.Double(mouseX-mouseW/2d, mouseY-mouseW/2d, mouseW, mouseW);
         if (getBoundsNameDestination() != null && getBoundsNameDestination().intersects(mouseR)) {
            return true;
         }
         return false; 
  	}
	
	/**
	 * Only curved connections have a control point hit. cTransBezCtrlPoint must be set first or
	 * this throws, and the box extends right and down from it, e.g. (10, 10) covers (10, 10) to
	 * (15, 15).
	 */
	public boolean isClickedBez(double mouseX, double mouseY) { //for canvas mouse actions
		if (getCurve()) {
	        double mouseW = 5d;
	   		Rectangle2D mouseR = new Rectangle2D.Double(mouseX-mouseW/2d, mouseY-mouseW/2d, mouseW, mouseW);
	   		Rectangle2D.Double bezBounds = 
	      					new Rectangle2D.Double(this.cTransBezCtrlPoint.getX(), this.cTransBezCtrlPoint.getY(),
	      							bezCtrlPtSize, bezCtrlPtSize);
	   		if (bezBounds.intersects(mouseR)) {
	   			return true;
	   		}
		}
     return false; 
  	}
	
	public String getSrcEvTlName() {
	  return cSrcEvent.getName();
 	}
	
	public String getDstEvTlName() {
		return cDstEvent.getName();
	}

	public boolean getShowAtSrc() {
		return cShowAtSrc;
	}

	public void setShowAtSrc(boolean cShowAtSrc) {
		this.cShowAtSrc = cShowAtSrc;
	}

	public Point2D.Double getPosNameSource() {
		return posNameSource;
	}

	public void setPosNameSource(Point2D.Double posNameSource) {
		this.posNameSource = posNameSource;
	}

	public Rectangle2D getBoundsNameSource() {
		return boundsNameSource;
	}

	public void setBoundsNameSource(Rectangle2D boundsNameSource) {
		this.boundsNameSource = boundsNameSource;
	}

	public boolean getShowAtDst() {
		return cShowAtDst;
	}

	public void setShowAtDst(boolean cShowAtDst) {
		this.cShowAtDst = cShowAtDst;
	}

	public Point2D.Double getPosNameDestination() {
		return posNameDestination;
	}

	public void setPosNameDestination(Point2D.Double posNameDestination) {
		this.posNameDestination = posNameDestination;
	}

	public Rectangle2D getBoundsNameDestination() {
		return boundsNameDestination;
	}

	public void setBoundsNameDestination(Rectangle2D boundsNameDestination) {
		this.boundsNameDestination = boundsNameDestination;
	}

	public void setSrcNameSelected(boolean n) {
		srcNameSelected = n;
	}
	
	public boolean getSrcNameSelected() {
		return srcNameSelected;
	}
	  
	public void setDstNameSelected(boolean n) {
		dstNameSelected = n;
	}
	 
	public boolean getDstNameSelected() {
		return dstNameSelected;
	}
	 
	public void setCnSelected(boolean c) {
		cnSelected = c;
	}
	 
	public boolean getCnSelected() {
		return cnSelected;
	}
	
	/**
	 * Null dates are omitted rather than written as null. The control point and both label
	 * positions must be non-null here.
	 */
	public void toJSON(JSONWriter writer, CDgui mainGUI) {
		writer.object()
			.key("index").value(getIndex())
			.key("name").value(getName())
			.key("colour").value(getColor())
			.key("sourceEvent").value(getSourceEvent().getName()); //cannot be null
		// Dates are formatted with Utils.dayFormatterOut.
		if (getDates().getSrcEarlyDate() != null) writer.key("sourceEarlyDate").value(Utils.dayFormatterOut.format(getDates().getSrcEarlyDate()));
		if (getDates().getSrcLateDate() != null) writer.key("sourceLateDate").value(Utils.dayFormatterOut.format(getDates().getSrcLateDate()));
		writer.key("destinationEvent").value(getDestEvent().getName());
		if (getDates().getDstEarlyDate() != null) writer.key("destinationEarlyDate").value(Utils.dayFormatterOut.format(getDates().getDstEarlyDate()));
		if (getDates().getDstLateDate() != null) writer.key("destinationLateDate").value(Utils.dayFormatterOut.format(getDates().getDstLateDate()));
		writer.key("lineType").value(getLineType())
			.key("dashType").value(getDashType())
			.key("arrowForward").value(getArrowForward())
			.key("arrowBack").value(getArrowBack())
			.key("curve").value(getCurve())
			.key("bezierCtrlX").value(getBezCtrlPoint().getX())
			.key("bezierCtrlY").value(getBezCtrlPoint().getY())
			.key("showAtSource").value(getShowAtSrc())
	   		 	.key("srcPosX").value(getPosNameSource().getX())
	   		 	.key("srcPosY").value(getPosNameSource().getY())
			.key("showAtDestination").value(getShowAtDst())
				.key("dstPosX").value(getPosNameDestination().getX())
				.key("dstPosY").value(getPosNameDestination().getY());
			// Inherited metadata is written inside the same object before it is closed.
			metaDataToJSON(writer, mainGUI);
			writer.endObject();
	}

}
