/*
 * Shows a page of parsed elements in a scrollable view, moves a focus cursor among the selectable
 * ones, and acts on them: it follows links and submits forms through a RemoteDataLoader, edits
 * text and choice fields in LCDUI dialogs, plays or queues grouped tracks, and opens a popup menu
 * of track actions. A Resource supplies two parallel lists, elements and their layout rectangles,
 * and scrolling, focus, key handling and painting all index both lists by the same position. Key
 * presses and menu choices report many outcomes to the caller by throwing CodedRuntimeException
 * with a byte code. Painting redraws the page only when needsRepaint is set, then draws the open
 * menu and the status bar on top.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import midlet.Midlet;

/**
 * Serves as the MenuPanel's ItemCallback, since it passes itself to each panel it builds and
 * receives onAction from it, and as the CommandListener of the input Form and choice List it
 * creates.
 */
public final class BrowserScreen extends View implements ItemCallback, CommandListener
{
    // --- Document ---
    private Resource deck;
    /**
     * Page elements; entry i of layouts is the rectangle of entry i here, so the two lists must
     * stay the same length and order.
     */
    private ObjectList elements;
    private ObjectList layouts;
    /**
     * Cached from elements.size() when a page is loaded; focus search, macro lookup, key
     * navigation and painting loop up to this count.
     */
    private int elementCount;

    // --- Scroll state ---
    private int scrollOffset;
    /**
     * Scrollable height of the page, taken from the last layout rectangle; pageDown clamps
     * scrollOffset against it.
     */
    private int contentHeight;

    // --- Focus state ---
    private int focusIndex = -1;
    /**
     * Cleared when the focused row has scrolled out of view; while false, the row draws no focus
     * highlight and the activate keys do nothing.
     */
    private boolean focusEnabled = true;

    // --- System ---
    private RemoteDataLoader loader;
    private PageStyle style = new PageStyle();

    // --- Status bar ---
    private int viewWidth;
    private int footerHeight;
    private int statusX;
    /**
     * True while the footer shows statusText, whether loading, error or other text; activation is
     * blocked while it is set, and goBack cancels the load instead of going back.
     */
    private boolean statusShown;
    private String statusText;

    // --- Loading ---
    private boolean loading;
    /**
     * Set by any change that needs the page drawn again; paintContent clears it after a full
     * redraw.
     */
    private boolean needsRepaint;

    // --- Per-instance config ---
    private short gridCode;

    // --- Dialogs ---
    private Form inputForm;
    /**
     * Together with inputForm, these hold the dialog on screen and its OK and back commands;
     * commandAction tells the dialogs apart by comparing the Displayable against these fields, and
     * clearForms drops them all when the dialog closes.
     */
    private TextField inputField;
    private List selectList;
    private Command okCommand;
    private Command backCommand;

    // --- Overlay ---
    private MenuPanel overlayPanel;
    /**
     * While true, handleKeyAction sends keys to overlayPanel, and paintContent draws the panel
     * over the page.
     */
    private boolean overlayActive;
    private Object overlayTarget; // TrackInfo or TrackMeta the open menu acts on

    // --- Paint temporaries ---
    private int rowIndex;


    // ==================== Initialization ====================

    public BrowserScreen()
    {
        super();
    }

    /**
     * Stores the loader used for every request, cancel and back action; there is no default.
     */
    public final void setLoader(RemoteDataLoader loader)
    {
        this.loader = loader;
    }


    // ==================== Document Management ====================

    public final void setResource(Resource doc)
    {
        // On any exception the footer shows the error text and the exception is rethrown, so the
        // flag updates after the try block run only when the load succeeds.
        try
        {
            int count = doc.entryCount();
            // With no entries or a null first entry, the previous elements, layouts and scroll
            // position are kept, but the deck is still replaced.
            if (count > 0)
            {
                MediaItem page = doc.getFirstEntry();
                if (page != null)
                {
                    // Each page entry holds the element list on its left and the matching layout
                    // list on its right.
                    this.elements = page.getLeft();
                    this.layouts = page.getRight();
                    this.elementCount = elements.size();

                    if (layouts != null && layouts.size() > 0)
                    {
                        Rectangle lastLayout = (Rectangle) layouts.get(layouts.size() - 1);
                        // Height is the last rectangle's bottom plus its height; for example a
                        // bottom of 300 and a height of 20 give 320. With an empty layout list the
                        // previous contentHeight stays.
                        contentHeight = lastLayout.getBottom() + lastLayout.getHeight();
                    }
                    // A new page starts at the top, and updateFocus then picks the first
                    // selectable element that is not above the view.
                    scrollOffset = 0;
                    updateFocus();
                }
            }

            // The previous deck is cleared before the new one replaces it; if doc is the same
            // object as the current deck, it is cleared too.
            if (this.deck != null)
            {
                this.deck.clearAll();
            }

            this.deck = doc;
        }
        catch (Exception ex)
        {
            setStatusText(style.errorText);
            throw ex;
        }

        // The loading status is hidden and the page is marked for a full redraw.
        statusShown = false;
        loading = false;
        needsRepaint = true;
    }


    // ==================== Selection / Group Operations ====================

    private void queueGroup(WrapperItem link, boolean includeAll)
    {
        // Collects the tracks of the choice group the link targets, either all choices or only the
        // checked ones, and hands them to the play manager; each track is stamped with gridCode
        // first.
        String targetId = link.getTargetId();
        ItemGroup chooseBox = findChooseBox(targetId);

        ObjectList songs = new ObjectList(5);

        // When no group has the link's target name, nothing is played and nothing is thrown.
        if (chooseBox != null)
        {
            ObjectList choices = chooseBox.getChildren();

            for (int i = 0; i < choices.size(); i++)
            {
                TextLayout choice = (TextLayout) choices.get(i);

                if (includeAll || choice.isSelected())
                {
                    // Each choice's title is used as the track key in the deck; choices with no
                    // matching track are skipped.
                    TrackInfo info = deck.getTrack(choice.getTitle());

                    if (info != null)
                    {
                        info.setChecksum(gridCode);
                        songs.add(info);
                    }
                }
            }

            if (songs.size() > 0)
            {
                // The play manager takes an array, so the collected list is copied into one of
                // exact size.
                TrackInfo[] songArray = new TrackInfo[songs.size()];
                songs.copyInto(songArray);
                Controller.getInstance().getPlayManager().playItems(songArray);
                // Control never returns normally once the group exists: code 14 reports that
                // tracks were handed over, code 13 that none matched.
                throw new CodedRuntimeException((byte) 14, "ADD PALY");
            }
            else
            {
                throw new CodedRuntimeException((byte) 13, "NO PALY");
            }
        }
    }

    /**
     * Checks every choice in the link's target group; a missing group is ignored.
     */
    private void markGroupSelected(WrapperItem link)
    {
        ItemGroup chooseBox = findChooseBox(link.getTargetId());
        if (chooseBox != null)
        {
            ObjectList choices = chooseBox.getChildren();

            for (int i = 0; i < choices.size(); i++)
            {
                TextLayout choice = (TextLayout) choices.get(i);
                choice.setSelected(true);
            }
        }
    }

    /**
     * Flips each choice in the target group on its own, so checked choices become unchecked and
     * the others checked.
     */
    private void toggleGroup(WrapperItem link)
    {
        ItemGroup chooseBox = findChooseBox(link.getTargetId());
        if (chooseBox != null)
        {
            ObjectList choices = chooseBox.getChildren();

            for (int i = 0; i < choices.size(); i++)
            {
                TextLayout choice = (TextLayout) choices.get(i);
                choice.setSelected(!choice.isSelected());
            }
        }
    }

    /**
     * Linear scan for the first group element, type 11, whose group name equals name; it returns
     * null when none matches. The loop uses elements.size() rather than elementCount.
     */
    private ItemGroup findChooseBox(String name)
    {
        for (int i = 0; i < elements.size(); i++)
        {
            AbstractElement el = (AbstractElement) elements.get(i);
            if (el.getType() == 11)
            {
                ItemGroup chooseBox = (ItemGroup) el;
                if (chooseBox.getGroupName().equals(name))
                {
                    return chooseBox;
                }
            }
        }
        return null;
    }


    // ==================== Dialog Helpers ====================

    private void showSelectList(SelectList selectField)
    {
        // Copies the option names and checked flags of the choice field into the arrays a LCDUI
        // List needs; the indices match the field's option order, which commandAction relies on
        // when copying flags back.
        ObjectList options = selectField.getItems();
        String[] choices = new String[options.size()];
        boolean[] selected = new boolean[options.size()];

        for (int i = 0; i < choices.length; i++)
        {
            OptionItem option = (OptionItem) options.get(i);
            choices[i] = option.getName();
            selected[i] = option.isSelected();
        }

        boolean multi = selectField.isMultiple();
        // A multi-choice field opens a MULTIPLE list; a single-choice field opens an IMPLICIT
        // list.
        int listType = multi ? List.MULTIPLE : List.IMPLICIT;

        selectList = new List("Выберите: ", listType, choices, null);
        selectList.setSelectedFlags(selected);

        okCommand = new Command("Ок", Command.OK, 1);
        backCommand = new Command("Назад", Command.BACK, 2);

        selectList.addCommand(okCommand);
        selectList.addCommand(backCommand);
        selectList.setCommandListener(this);

        // The dialog replaces the main canvas until commandAction switches back to it.
        Display.getDisplay(Midlet.getInstance()).setCurrent(selectList);
    }

    private String buildParams(AbstractElement el)
    {
        // Builds the query string of a form element from its name and value children by calling
        // StringUtils.appendParam for each pair, starting from an empty string; submission later
        // trims a trailing '&'.
        TreeNode formItem = (TreeNode) el;
        ObjectList params = formItem.getChildren();

        String result = "";
        if (params == null || params.size() < 0)
        {
            return result;
        }

        String name = null;
        String value = null;
        String macroName = null;

        for (int i = 0; i < params.size(); i++)
        {
            StringPair parameter = (StringPair) params.get(i);
            name = parameter.getName();
            value = parameter.getValue();

            // A null or empty value is still sent, with an empty value.
            if (value != null && !value.equals(""))
            {
                // A value holding '$' names another field; for example "$(user)" and "$user" both
                // give the macro name "user", the first read up to the closing parenthesis and the
                // second to the end of the value.
                int varPos = value.indexOf('$', 0);

                if (varPos != -1)
                {
                    char next = value.charAt(varPos + 1);
                    if (next == '(')
                    {
                        macroName = value.substring(varPos + 2, value.indexOf(')', varPos + 2));
                    }
                    else
                    {
                        macroName = value.substring(varPos + 1, value.length());
                    }

                    // The first text input, type 4, whose subtitle equals the macro name supplies
                    // its entered title; the first choice field, type 5, with that name supplies
                    // its selected value. If neither is found, the parameter is left out of the
                    // result.
                    for (int j = 0; j < elementCount; j++)
                    {
                        AbstractElement target = (AbstractElement) elements.get(j);
                        if (target.getType() == 4)
                        {
                            TrackItem input = (TrackItem) target;
                            if (input.getSubtitle().equals(macroName))
                            {
                                String replaced = StringUtils.replaceMacro(value, input.getTitle());
                                result = StringUtils.appendParam(name, replaced, result);
                                break;
                            }
                            continue;
                        }

                        if (target.getType() == 5)
                        {
                            SelectList selectField = (SelectList) target;
                            if (selectField.getName().equals(macroName))
                            {
                                String replaced = StringUtils.replaceMacro(value, selectField.getSelectedValue());
                                result = StringUtils.appendParam(name, replaced, result);
                                break;
                            }
                            continue;
                        }
                    }
                }
                else
                {
                    // A value without '$' is appended unchanged.
                    result = StringUtils.appendParam(name, value, result);
                }
            }
            else
            {
                result = StringUtils.appendParam(name, "", result);
            }
        }

        return result;
    }


    // ==================== Scrolling ====================

    public final void pageDown(boolean fullPage)
    {
        // A full page moves by the view height, otherwise by one text line. For example, with
        // height 100, contentHeight 250, offset 140 and a full page, the offset becomes 240, then
        // overshoots and is clamped to 150; when the page is no taller than the view, the step is
        // undone.
        int step = fullPage ? super.height : style.lineHeight;
        scrollOffset += step;

        if (scrollOffset + super.height > contentHeight)
        {
            if (contentHeight <= super.height)
            {
                scrollOffset -= step;
            }
            else
            {
                scrollOffset = contentHeight - super.height;
            }
        }

        // Only full-page moves re-pick the focus; line steps keep it and let updateFocusVisibility
        // decide whether it can still be shown.
        if (fullPage)
        {
            updateFocus();
        }
    }

    public final void pageUp(boolean fullPage)
    {
        // Moves back by a full page or one line and stops at the top; for example, an offset of 30
        // minus a page of 100 clamps to 0.
        int step = fullPage ? super.height : style.lineHeight;
        scrollOffset -= step;

        if (scrollOffset < 0)
        {
            scrollOffset = 0;
        }

        if (fullPage)
        {
            updateFocus();
        }
    }


    // ==================== Focus Management ====================

    private void updateFocus()
    {
        // Defaults to 0 so focusIndex is always a valid index when the page has elements, even if
        // no selectable one is found.
        focusIndex = 0;

        for (int i = 0; i < elementCount; i++)
        {
            AbstractElement element = (AbstractElement) elements.get(i);
            Rectangle layout = (Rectangle) layouts.get(i);

            // The first selectable element whose bottom edge, minus the scroll offset, is not
            // negative wins.
            if (element.isSelectable() && layout.getBottom() - scrollOffset >= 0)
            {
                focusIndex = i;
                break;
            }
        }
    }

    private void updateFocusVisibility()
    {
        // An out-of-range focus index leaves focus enabled; otherwise focus is enabled only while
        // the focused row overlaps the view.
        if (focusIndex >= 0 && focusIndex < elementCount)
        {
            Rectangle layout = (Rectangle) layouts.get(focusIndex);
            if (!isRowVisible(layout))
            {
                focusEnabled = false;
            }
            else
            {
                focusEnabled = true;
            }
        }
        else
        {
            focusEnabled = true;
        }
    }

    private boolean isRowVisible(Rectangle layout)
    {
        int top = rowTop(layout);
        int rowHeight = layout.getHeight();
        return isRangeVisible(top, rowHeight);
    }

    private boolean isRangeVisible(int top, int height)
    {
        // A range counts as visible when it starts above the bottom edge and ends at or below the
        // top edge; with height 100, top -30 and a height of 20 is hidden, while top -30 and a
        // height of 40 is visible.
        return top < 0 + super.height && top + height >= 0;
    }

    private int rowTop(Rectangle layout)
    {
        // Converts a layout's page position into a view position by subtracting the scroll offset.
        return 0 + layout.getTop() - scrollOffset;
    }


    // ==================== Command Handling ====================

    public final void commandAction(Command command, Displayable display)
    {
        // Writes the dialog's result back into the element at focusIndex, so focus must not move
        // while a dialog is shown; both buttons then close the dialog and show the main canvas
        // again.
        if (display == inputForm)
        {
            if (command == okCommand)
            {
                // The focused element is taken to be the text input that opened the form, and it
                // receives the entered string as its title.
                TrackItem inputField = (TrackItem) elements.get(focusIndex);
                inputField.setTitle(this.inputField.getString());
                // Dropping the dialog fields means a later command from the old Form no longer
                // matches either branch.
                clearForms();

                Display.getDisplay(Midlet.getInstance()).setCurrent(MainCanvas.getInstance());
            }
            else if (command == backCommand)
            {
                clearForms();
                Display.getDisplay(Midlet.getInstance()).setCurrent(MainCanvas.getInstance());
            }
        }
        else if (display == selectList)
        {
            if (command == okCommand)
            {
                // The focused element is taken to be the choice field that opened the list; flags
                // are copied back by position, which matches the order showSelectList used.
                SelectList selectField = (SelectList) elements.get(focusIndex);
                boolean[] selected = new boolean[selectList.size()];
                selectList.getSelectedFlags(selected);

                ObjectList options = selectField.getItems();

                // Every option takes its new checked flag, and select is called only for the
                // checked ones.
                for (int i = 0; i < selected.length; i++)
                {
                    OptionItem option = (OptionItem) options.get(i);
                    option.setSelected(selected[i]);
                    if (selected[i])
                    {
                        selectField.select(i, selected[i]);
                    }
                }

                clearForms();
                Display.getDisplay(Midlet.getInstance()).setCurrent(MainCanvas.getInstance());
            }
            else if (command == backCommand)
            {
                clearForms();
                Display.getDisplay(Midlet.getInstance()).setCurrent(MainCanvas.getInstance());
            }
        }
    }

    private void clearForms()
    {
        // Releases the dialog and its commands so commandAction ignores any later events from
        // them.
        inputForm = null;
        inputField = null;
        selectList = null;
        okCommand = null;
        backCommand = null;
    }


    // ==================== Key Handling ====================

    public final void handleKeyAction(int keyCode)
    {
        // Keys go to the open menu first; if the panel throws a CodedRuntimeException the menu is
        // closed and the exception passed on. Keys 5 and 6 then also throw code 2, while other
        // keys return here without reaching the page handling below.
        if (overlayActive)
        {
            try
            {
                switch (keyCode)
                {
                    // These three codes also mark the page for a redraw; the rest only go to the
                    // panel.
                    case 2:
                    case 5:
                    case 14:
                        overlayPanel.handleKeyEvent(keyCode);
                        needsRepaint = true;
                        break;
                    default:
                        overlayPanel.handleKeyEvent(keyCode);
                        break;
                }
            }
            catch (CodedRuntimeException ex)
            {
                resetOverlay();
                throw ex;
            }

            if (keyCode != 5 && keyCode != 6)
            {
                return;
            }
            throw new CodedRuntimeException((byte) 2);
        }

        // With no page loaded, only key 2 has an effect, throwing code 5; other keys return
        // without requesting a repaint.
        if (deck == null)
        {
            if (2 == keyCode)
            {
                throw new CodedRuntimeException((byte) 5);
            }
            return;
        }

        AbstractElement focusedElement;

        switch (keyCode)
        {
            // Key 2 cancels a running load and otherwise throws code 10.
            case 2:
                if (isLoading())
                {
                    cancelLoad();
                    break;
                }
                throw new CodedRuntimeException((byte) 10);

            case 3:
            case 12:
                focusedElement = (AbstractElement) elements.get(focusIndex);
                Rectangle layout = (Rectangle) layouts.get(focusIndex);
                boolean isSelectBox = false;

                // Inside a choice group, moving up first tries to move the highlight to the
                // previous choice within the group; the break leaves the key switch, so element
                // navigation is skipped.
                if (focusedElement.getType() == 11)
                {
                    isSelectBox = true;
                    ItemGroup selectBox = (ItemGroup) focusedElement;

                    try
                    {
                        // The test measures the offset of the choice above the current one; if
                        // that choice is out of view, the page scrolls one line instead of moving
                        // the highlight. Any exception from these calls falls through to moving
                        // between elements.
                        boolean visible = isRangeVisible(rowTop(layout) + selectBox.measureHeightUpTo(selectBox.getSelectedIndex() - 1),
                                selectBox.getFirstChildHeight());
                        if (!visible)
                        {
                            pageUp(false);
                        }
                        else
                        {
                            selectBox.selectPrevious();
                        }
                        break;
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Searches backwards for a selectable element; finding one that is out of view
                // counts the same as finding none, so the page scrolls one line instead of jumping
                // focus off screen.
                int nextIndex = focusIndex - 1;
                while (nextIndex >= 0)
                {
                    AbstractElement candidate = (AbstractElement) elements.get(nextIndex);
                    Rectangle candidateLayout = (Rectangle) layouts.get(nextIndex);

                    if (candidate.isSelectable())
                    {
                        if (!isRowVisible(candidateLayout))
                        {
                            nextIndex = -1;
                        }
                        break;
                    }
                    nextIndex--;
                }

                // The search also ends at -1 when it runs past the first element.
                if (nextIndex == -1)
                {
                    pageUp(false);
                }
                else
                {
                    focusIndex = nextIndex;
                    // The group being left loses its highlighted choice, and a group entered from
                    // below highlights its last choice.
                    if (isSelectBox)
                    {
                        ((ItemGroup) focusedElement).setSelectedIndex(-1);
                    }

                    focusedElement = (AbstractElement) elements.get(focusIndex);
                    layout = (Rectangle) layouts.get(focusIndex);
                    if (focusedElement.getType() == 11)
                    {
                        ItemGroup selectBox = (ItemGroup) focusedElement;
                        selectBox.setSelectedIndex(selectBox.getChildCount() - 1);
                    }
                }
                // After moving or scrolling, focus is shown only if its row still overlaps the
                // view.
                updateFocusVisibility();
                break;

            case 4:
            case 18:
                focusedElement = (AbstractElement) elements.get(focusIndex);
                layout = (Rectangle) layouts.get(focusIndex);
                isSelectBox = false;

                if (focusedElement.getType() == 11)
                {
                    isSelectBox = true;
                    ItemGroup selectBox = (ItemGroup) focusedElement;

                    try
                    {
                        // Same as the up case, but it checks the choice below the highlighted one
                        // and scrolls down when that choice is out of view.
                        boolean visible = isRangeVisible(rowTop(layout) + selectBox.measureHeightUpTo(selectBox.getSelectedIndex() + 1),
                                selectBox.getFirstChildHeight());
                        if (!visible)
                        {
                            pageDown(false);
                        }
                        else
                        {
                            selectBox.selectNext();
                        }
                        break;
                    }
                    catch (Exception e)
                    {
                    }
                }

                // Searches forward for the next selectable element, with an out-of-view candidate
                // again treated as none.
                nextIndex = focusIndex + 1;
                while (nextIndex < elementCount)
                {
                    AbstractElement candidate = (AbstractElement) elements.get(nextIndex);
                    Rectangle candidateLayout = (Rectangle) layouts.get(nextIndex);

                    if (candidate.isSelectable())
                    {
                        if (!isRowVisible(candidateLayout))
                        {
                            nextIndex = -1;
                        }
                        break;
                    }
                    nextIndex++;
                }

                // running past the last element means no focusable row below
                if (nextIndex == -1 || nextIndex >= elementCount)
                {
                    pageDown(false);
                }
                else
                {
                    // A group entered from above starts with its first choice highlighted.
                    focusIndex = nextIndex;
                    if (isSelectBox)
                    {
                        ((ItemGroup) focusedElement).setSelectedIndex(-1);
                    }

                    focusedElement = (AbstractElement) elements.get(focusIndex);
                    layout = (Rectangle) layouts.get(focusIndex);
                    if (focusedElement.getType() == 11)
                    {
                        ItemGroup selectBox = (ItemGroup) focusedElement;
                        selectBox.setSelectedIndex(0);
                    }
                }
                updateFocusVisibility();
                break;

            // These codes scroll a whole page, which also moves focus to the first selectable
            // element not above the view.
            case 5:
            case 14:
                pageUp(true);
                break;

            case 6:
            case 16:
                pageDown(true);
                break;

            case 7:
            case 15:
                // Activation needs no status on screen and a visible focused row.
                if (!statusShown && focusEnabled)
                {
                    focusedElement = (AbstractElement) elements.get(focusIndex);
                    int type = focusedElement.getType();

                    switch (type)
                    {
                        case 1:
                            WrapperItem link = (WrapperItem) focusedElement;
                            // Marking the link visited makes painting use the focus text colour
                            // for its wrapped text.
                            link.setVisited(true);
                            switch (link.getKind())
                            {
                                case 0:
                                    navigate(link.getUrl(), null);
                                    break;
                                case 1:
                                    queueGroup(link, true);
                                    break;
                                case 2:
                                    queueGroup(link, false);
                                    break;
                                case 3:
                                    markGroupSelected(link);
                                    break;
                                case 4:
                                    toggleGroup(link);
                                    break;
                                case 5:
                                {
                                    // Opens the track menu when the deck has a track for the
                                    // link's target; without one, nothing happens.
                                    String resId = link.getTargetId();
                                    TrackInfo info = deck.getTrack(resId);
                                    if (info != null)
                                    {
                                        // The panel gets at most half the view width and 70
                                        // percent of its height.
                                        int menuWidth = this.width / 2;
                                        int menuHeight = (70 * this.height) / 100;
                                        // These ids are handled in onAction: 56 opens the play
                                        // sources, 57 the queue sources, 55 the download sources,
                                        // 36 the playlists, and 37 runs the track's extra action.
                                        short[] menuSpecs = new short[] { 56, 57, 36, 55, 37 };

                                        // Without an extra action, the entry that would dispatch
                                        // it is left out.
                                        if (!info.hasExtra())
                                        {
                                            menuSpecs = new short[] { 56, 57, 36, 55 };
                                        }

                                        String[] labels = MenuLabels.toLabels(menuSpecs);
                                        MenuItem[] items = TrackListBuilder.createEntries(menuSpecs, labels);
                                        overlayPanel = new MenuPanel(items, menuWidth, menuHeight, style.font, this);
                                        MenuLabels.markSubMenuItems(items);

                                        int[] focusBounds = getFocusBounds();
                                        // The panel opens just below the focused row and is pushed
                                        // up when it would pass the bottom edge; for example, a
                                        // row at top 150 with height 20 puts it at 170, and with a
                                        // panel height of 100 in a view of 220 it moves up to 120.
                                        int panelY = focusBounds[1] + focusBounds[3];
                                        if (panelY + overlayPanel.getHeight() >= 0 + this.height)
                                        {
                                            panelY = 0 + this.height - overlayPanel.getHeight();
                                        }
                                        // Centres the panel horizontally in the view.
                                        int panelX = 0 + (this.width - overlayPanel.getWidth()) / 2;
                                        overlayPanel.setBounds(panelX, 0 + this.width, panelY, 0 + this.height);

                                        overlayTarget = info;
                                        ((TrackInfo) overlayTarget).setChecksum(gridCode);
                                        overlayActive = true;
                                        // Code 3 reports that the menu is now open; control leaves
                                        // the key handler here.
                                        throw new CodedRuntimeException((byte) 3);
                                    }
                                    break;
                                }
                                case 6:
                                {
                                    String resId = link.getTargetId();
                                    // Opens the sequence menu for a link whose target names a meta
                                    // action; onAction id 37 dispatches that action directly.
                                    TrackMeta action = deck.getMeta(resId);
                                    if (action != null)
                                    {
                                        MenuItem[] items = TrackListBuilder.createEntries(MenuLabels.sequenceMenu,
                                                MenuLabels.toLabels(MenuLabels.sequenceMenu));
                                        overlayPanel = new MenuPanel(items, this.width / 2, (70 * this.height) / 100,
                                                style.font, this);
                                        MenuLabels.markSubMenuItems(items);

                                        int[] focusBounds = getFocusBounds();
                                        int panelY = focusBounds[1] + focusBounds[3];
                                        if (panelY + overlayPanel.getHeight() >= 0 + this.height)
                                        {
                                            panelY = 0 + this.height - overlayPanel.getHeight();
                                        }
                                        int panelX = 0 + (this.width - overlayPanel.getWidth()) / 2;
                                        overlayPanel.setBounds(panelX, 0 + this.width, panelY, 0 + this.height);

                                        overlayTarget = action;
                                        overlayActive = true;
                                        throw new CodedRuntimeException((byte) 3);
                                    }
                                    break;
                                }
                                case 7:
                                {
                                    String url = link.getUrl();
                                    // A non-empty URL is handed to the platform, and the canvas
                                    // loop is stopped only when the request does not throw; a
                                    // ConnectionNotFoundException is ignored.
                                    if (url != null && !url.equals(""))
                                    {
                                        try
                                        {
                                            Midlet.getInstance().platformRequest(url);
                                            MainCanvas.getInstance().stopLoop();
                                        }
                                        catch (ConnectionNotFoundException cnf)
                                        {
                                        }
                                    }
                                    break;
                                }
                                // Kinds 8 to 12 move between screens through ScreenManager, and
                                // kinds 11 and 12 queue a TipsScreen built from a bundled
                                // resource.
                                case 8:
                                    ScreenManager.getInstance().goBack();
                                    break;
                                case 9:
                                    ScreenManager.getInstance().setScreen((byte) 1);
                                    break;
                                case 10:
                                    ScreenManager.getInstance().setScreen((byte) 2);
                                    break;
                                case 11:
                                {
                                    TipsScreen request = new TipsScreen("/fast.xml", (byte) 3);
                                    ScreenManager.getInstance().enqueueScreen(request);
                                    break;
                                }
                                case 12:
                                {
                                    TipsScreen request = new TipsScreen("/phoneConfig.xml", (byte) 3);
                                    ScreenManager.getInstance().enqueueScreen(request);
                                    break;
                                }
                                case 14:
                                    throw new CodedRuntimeException((byte) 5);
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            // A text input opens a Form with a single TextField prefilled with the
                            // current title and limited to the element's maximum length; kind 1
                            // masks the entry.
                            TrackItem input = (TrackItem) focusedElement;
                            inputForm = new Form(input.getSubtitle());
                            int inputType = TextField.ANY;
                            if (input.getKind() == 1)
                            {
                                inputType = TextField.PASSWORD;
                            }
                            inputField = new TextField("Вход: ", input.getTitle(), input.getMaxValue(), inputType);
                            inputForm.append(inputField);
                            okCommand = new Command("Ок", Command.OK, 1);
                            backCommand = new Command("Назад", Command.BACK, 2);
                            inputForm.addCommand(okCommand);
                            inputForm.addCommand(backCommand);
                            inputForm.setCommandListener(this);
                            Display.getDisplay(Midlet.getInstance()).setCurrent(inputForm);
                            break;
                        case 5:
                            // A choice field opens a full-screen List built from its options.
                            SelectList selectField = (SelectList) focusedElement;
                            showSelectList(selectField);
                            break;
                        case 6:
                        {
                            TreeNode formItem = (TreeNode) focusedElement;
                            String formAction = formItem.getUrl();
                            // Two reserved actions go back or reload the page instead of
                            // submitting.
                            if ("<prev>".equals(formAction))
                            {
                                goBack();
                                break;
                            }
                            if ("<refresh>".equals(formAction))
                            {
                                reload();
                                break;
                            }
                            // Any trailing '&' from the parameter builder is removed before the
                            // query is placed in the URL.
                            String unicodeContent = buildParams(focusedElement);
                            if (unicodeContent.endsWith("&"))
                            {
                                unicodeContent = unicodeContent.substring(0, unicodeContent.length() - 1);
                            }
                            // Method 0 submits by GET; other methods send the parameters as the
                            // request body.
                            if (formItem.getMethod() == 0)
                            {
                                // GET: insert the parameters before any #fragment of the action URL
                                StringBuffer buffer = new StringBuffer();
                                int hashPos = formAction.indexOf('#', 0);
                                if (hashPos != -1)
                                {
                                    buffer.append(formAction.substring(0, hashPos));
                                }
                                else
                                {
                                    buffer.append(formAction);
                                }
                                if (formAction.indexOf('=', 0) != -1)
                                {
                                    buffer.append('&');
                                }
                                else if (formAction.indexOf('?', 0) == -1)
                                {
                                    buffer.append('?');
                                }
                                buffer.append(unicodeContent);
                                if (hashPos != -1)
                                {
                                    buffer.append(formAction.substring(hashPos, formAction.length()));
                                }
                                // Removes the '&' left when the query was empty and the action
                                // already had parameters.
                                if (buffer.charAt(buffer.length() - 1) == '&')
                                {
                                    buffer.deleteCharAt(buffer.length() - 1);
                                }
                                // The whole built URL is encoded before the request.
                                navigate(StringUtils.urlEncode(buffer.toString()), null);
                            }
                            else
                            {
                                // The body is converted with encodeUnicodeEntities and then turned
                                // into bytes with the platform default encoding.
                                String asciiContent = StringUtils.encodeUnicodeEntities(unicodeContent);
                                navigate(formAction, asciiContent.getBytes());
                            }
                            break;
                        }
                        case 11:
                            // Activating a choice group checks or unchecks the choice currently
                            // highlighted in it.
                            ItemGroup selectBox = (ItemGroup) focusedElement;
                            ObjectList children = selectBox.getChildren();
                            TextLayout choice = (TextLayout) children.get(selectBox.getSelectedIndex());
                            choice.setSelected(!choice.isSelected());
                            break;
                    }
                }
                break;
        }

        // Every key that reaches the page handler and returns normally requests a redraw.
        needsRepaint = true;
    }


    // ==================== Load Management ====================

    private void cancelLoad()
    {
        // Tells the loader to drop its request and hides the status, which also ends isLoading.
        loader.cancelRequest();
        statusShown = false;
        loading = false;
    }

    public final void goBack()
    {
        // While a status is shown, going back cancels the pending load. Otherwise the loader's
        // previous page is requested; on success a loading state is shown, and on failure, or on
        // an exception, code 5 is thrown.
        if (statusShown)
        {
            cancelLoad();
        }
        else
        {
            boolean wentBack = false;
            try
            {
                wentBack = loader.loadPrevious();
            }
            catch (Exception ex)
            {
                // An exception shows the error text, and because wentBack stays false, code 5 is
                // still thrown.
                setStatusText(style.errorText);
            }

            if (wentBack)
            {
                statusShown = true;
                loading = true;
            }
            else
            {
                throw new CodedRuntimeException((byte) 5);
            }
        }
    }


    // ==================== Overlay ====================

    private void resetOverlay()
    {
        // Closes the menu and requests a full redraw so the page behind it is drawn again.
        overlayActive = false;
        overlayPanel = null;
        needsRepaint = true;
    }


    // ==================== Painting ====================

    protected final void paintContent(Graphics g)
    {
        // The page body is drawn only when a redraw is pending and a page is loaded; the menu and
        // status bar below are drawn on every call.
        if (needsRepaint && deck != null)
        {
            g.setColor(style.backgroundColor);
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);

            AbstractElement el = null;
            Rectangle layout = null;
            int drawX = 0;
            int drawY = 0;

            // Rows are walked in list order; inactive or null elements are skipped, and the first
            // hidden row whose top is at or below the bottom edge ends the walk.
            for (rowIndex = 0; rowIndex < elementCount; rowIndex++)
            {
                g.setClip(0, 0, width, height);
                int elementType = 0;
                boolean expanded = false;
                g.setClip(0, 0, width, height);

                el = (AbstractElement) elements.get(rowIndex);

                if (el == null || !el.isActive())
                {
                    continue;
                }

                layout = (Rectangle) layouts.get(rowIndex);
                drawX = 0 + layout.getLeft();
                drawY = 0 + layout.getTop() - scrollOffset;

                if (isRowVisible(layout))
                {
                    AbstractElement current = el;
                    int type = current.getType();
                    // Focus is decided from the outer type before wrappers are unwrapped, so text
                    // wrapped in a link or form element can show as focused while a plain text row
                    // cannot.
                    boolean isFocused = (focusIndex == rowIndex && type != 2 && focusEnabled);

                    // Links and form elements wrap another element, which is what gets drawn; the
                    // outer type and visited flag are kept for the text colour.
                    if (1 == type || 6 == type)
                    {
                        WrapperItem region = (WrapperItem) current;
                        expanded = region.isVisited();
                        current = region.getWrapped();
                        elementType = type;
                        type = current.getType();
                    }

                    if (3 == type)
                    {
                        boolean highlighted = isFocused;
                        ImageItem image = (ImageItem) current;

                        // The focus border is drawn around an image only when the image state is
                        // 2.
                        if (2 != image.getState())
                        {
                            highlighted = false;
                        }

                        if (null != image.getImage())
                        {
                            g.drawImage(image.getImage(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            // Without a loaded image, a placeholder icon is drawn, and any text is
                            // right-aligned at the image's width.
                            g.drawImage(PageStyle.iconImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            if (image.getText() != null)
                            {
                                g.setColor(style.textColor);
                                g.drawString(image.getText(), drawX + image.getWidth(), drawY,
                                        Graphics.TOP | Graphics.RIGHT);
                            }
                        }

                        if (highlighted)
                        {
                            g.setColor(style.borderColor);
                            g.drawRect(drawX, drawY, layout.getWidth(), layout.getHeight());
                        }
                    }
                    else if (4 == type)
                    {
                        String inputText = ((TrackItem) current).getTitle();
                        int boxWidth = layout.getWidth();
                        int boxHeight = layout.getHeight();

                        // A text box is drawn only when its top is inside the view.
                        if (drawY >= 0)
                        {
                            if (isFocused)
                            {
                                g.setColor(12639992);
                                g.fillRect(drawX + 2, drawY + 2, boxWidth - 3, boxHeight - 3);
                                g.setColor(21948);
                                g.drawRect(drawX, drawY, boxWidth, boxHeight);
                                g.setColor(0);
                            }
                            else
                            {
                                g.setColor(12303291);
                                g.drawRect(drawX, drawY, boxWidth, boxHeight);
                                g.setColor(6710886);
                                g.drawLine(drawX, drawY, drawX + boxWidth, drawY);
                                g.drawLine(drawX, drawY, drawX, drawY + boxHeight);
                                g.setColor(style.textColor);
                            }

                            if (null != inputText)
                            {
                                if (drawY < 0)
                                {
                                    g.setClip(drawX, 0, boxWidth - 10, boxHeight - (0 - drawY));
                                }
                                else
                                {
                                    // The clip leaves 10 pixels at the right so long text stops
                                    // short of the border, and the full-view clip is restored
                                    // afterwards for later rows.
                                    g.setClip(drawX, drawY, boxWidth - 10, boxHeight);
                                }
                                g.drawString(inputText, drawX + 2, drawY + 1, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, width, height);
                            }
                        }
                    }
                    else if (5 == type)
                    {
                        String selectText = ((SelectList) current).getSelectedName();
                        int boxWidth = layout.getWidth();
                        int boxHeight = layout.getHeight();

                        if (drawY >= 0)
                        {
                            if (isFocused)
                            {
                                g.setColor(12639992);
                                // The focused fill leaves out the square button at the right,
                                // which is boxHeight wide.
                                g.fillRect(drawX + 2, drawY + 2, boxWidth - boxHeight - 3, boxHeight - 3);
                                g.setColor(21948);
                                g.drawRect(drawX, drawY, boxWidth, boxHeight);
                            }
                            else
                            {
                                g.setColor(12303291);
                                g.drawRect(drawX, drawY, boxWidth, boxHeight);
                                g.setColor(6710886);
                                g.drawLine(drawX, drawY, drawX + boxWidth, drawY);
                                g.drawRect(drawX + boxWidth - boxHeight, drawY, boxHeight, boxHeight - 1);
                            }

                            g.drawLine(drawX, drawY, drawX, drawY + boxHeight);
                            g.setColor(14540253);
                            // The right-hand button square of a choice box is filled one pixel
                            // inside the frame.
                            g.fillRect(drawX + boxWidth - boxHeight + 1, drawY + 1, boxHeight - 1, boxHeight - 1);
                            g.setColor(0);

                            // drop-down arrow
                            for (int i = 0; i < 5; i++)
                            {
                                // Each of the five lines is one pixel lower and two pixels shorter
                                // than the one above, forming a downward triangle; with boxHeight
                                // 20 the first line runs from 14 to 6 pixels left of the right
                                // edge and the last is a single point.
                                g.drawLine(drawX + boxWidth - (boxHeight + 8) / 2 + i, drawY + 2 + (boxHeight - 5) / 2 + i,
                                        drawX + boxWidth - (boxHeight - 8) / 2 - i, drawY + 2 + (boxHeight - 5) / 2 + i);
                            }

                            if (selectText != null)
                            {
                                g.setColor(style.textColor);
                                if (drawY < 0)
                                {
                                    g.setClip(drawX, 0, boxWidth - 10, boxHeight - (0 - drawY));
                                }
                                else
                                {
                                    g.setClip(drawX, drawY, boxWidth - 10, boxHeight);
                                }
                                g.drawString(selectText, drawX + 2, drawY + 2, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, width, height);
                            }
                        }
                    }
                    else if (2 == type)
                    {
                        // Plain text uses the default colour, while text inside a link or form
                        // element uses the focus text colour once visited and the normal colour
                        // otherwise.
                        int color = style.defaultTextColor;

                        if (1 == elementType || 6 == elementType)
                        {
                            color = expanded ? style.focusTextColor : style.normalColor;
                        }

                        // Text rows use a GridSection layout whose rows hold start and end indices
                        // into the full text.
                        GridSection text = (GridSection) layout;
                        LabelItem tcell = (LabelItem) current;
                        boolean highlighted = isFocused;

                        g.setColor(color);
                        int lineOffset = text.getOffset();
                        int viewBottom = height;
                        String fullText = tcell.getText();
                        int[][] lines = text.getRows();
                        int lineTop = drawY;
                        int lineLeft = drawX;

                        // skip rows scrolled above the top edge
                        int renderRow;
                        for (renderRow = 0; renderRow < lines.length; renderRow++)
                        {
                            // With a line height of 12 and a top at -30, rows 0 and 1 end above
                            // the view and drawing starts at row 2.
                            if (lineTop + (renderRow + 1) * style.lineHeight >= 0)
                            {
                                break;
                            }
                        }

                        // Only the first row starts at the element's own left edge; later rows
                        // start at the section's offset.
                        if (renderRow > 0)
                        {
                            lineLeft = lineOffset;
                        }

                        // Rows are drawn until one would start at or below the bottom edge or all
                        // rows are done.
                        while (lineTop + renderRow * style.lineHeight < viewBottom + 0 && renderRow < lines.length)
                        {
                            if (highlighted)
                            {
                                g.setColor(style.highlightColor);
                                // The highlight behind each row is as wide as that row's substring
                                // and as tall as the bar height.
                                g.fillRect(lineLeft, lineTop + renderRow * style.lineHeight,
                                        style.font.substringWidth(fullText, lines[renderRow][0],
                                                lines[renderRow][1] - lines[renderRow][0]), style.barHeight);
                                g.setColor(0);
                            }
                            g.drawSubstring(fullText, lines[renderRow][0], lines[renderRow][1] - lines[renderRow][0],
                                    lineLeft, lineTop + renderRow * style.lineHeight, Graphics.TOP | Graphics.LEFT);
                            renderRow++;
                            lineLeft = lineOffset;
                        }
                    }
                    else if (type == 11)
                    {
                        // Running vertical offset of the group's lines, growing by the font height
                        // for each line drawn.
                        int rowOffset = 0;

                        ItemGroup selectBox = (ItemGroup) current;
                        ObjectList choices = selectBox.getItems();

                        if (choices != null)
                        {
                            for (int i = 0; i < choices.size(); i++)
                            {
                                TextLayout choice = (TextLayout) choices.get(i);
                                String[] labelLines = choice.getLines();
                                // The highlighted choice of the group is drawn with the highlight
                                // colour in its box.
                                boolean isActive = selectBox.getSelectedIndex() == i;

                                for (int j = 0; j < labelLines.length; j++)
                                {
                                    if (j == 0)
                                    {
                                        // The box is drawn only beside a choice's first line, at
                                        // the choice's baseline offset and sized by its padding.
                                        int baseline = drawY + rowOffset + choice.getBaseline();
                                        int boxSize = choice.getPadding();
                                        int boxHeight = choice.getPadding();

                                        if (isActive)
                                        {
                                            g.setColor(style.highlightColor);
                                        }
                                        else
                                        {
                                            g.setColor(0xFFFFFF);
                                        }
                                        g.fillRect(drawX, baseline, boxSize, boxHeight);

                                        g.setColor(style.normalColor);
                                        g.drawRect(drawX, baseline, boxSize, boxHeight);

                                        // check mark
                                        if (choice.isSelected())
                                        {
                                            g.setColor(0x000000);
                                            // A checked choice gets a tick of two lines: down from
                                            // the left middle to the bottom centre, then up to the
                                            // top right.
                                            g.drawLine(drawX, baseline + boxHeight / 2, drawX + boxSize / 2,
                                                    baseline + boxHeight);
                                            g.drawLine(drawX + boxSize / 2, baseline + boxHeight, drawX + boxSize,
                                                    baseline);
                                        }
                                    }

                                    g.setColor(style.normalColor);
                                    g.drawString(labelLines[j], drawX + choice.getTextX(), drawY + rowOffset,
                                            Graphics.TOP | Graphics.LEFT);
                                    rowOffset += style.font.getHeight();
                                }
                            }
                        }
                    }
                }
                else if (drawY >= 0 + height)
                {
                    // Stops drawing once a row that is not visible starts at or below the bottom
                    // edge, so rows after it in the list are not drawn.
                    break;
                }
            }

            // Leaves rowIndex on the last index the loop handled.
            rowIndex--;
            needsRepaint = false;
        }

        if (overlayActive && overlayPanel != null)
        {
            overlayPanel.paint(g);
        }

        // The status bar is a black strip of footerHeight at the bottom, with the text placed at
        // statusX.
        if (statusShown && statusText != null)
        {
            g.setColor(0);
            g.fillRect(0, 0 + super.height - footerHeight, viewWidth, footerHeight);
            g.setColor(style.statusColor);
            g.drawString(statusText, 0 + statusX, 0 + super.height - footerHeight, Graphics.TOP | Graphics.LEFT);
        }
    }


    // ==================== Getters ====================

    public final int getContentHeight()
    {
        return contentHeight;
    }

    public final int getViewHeight()
    {
        return this.height;
    }

    public final int getScrollOffset()
    {
        return scrollOffset;
    }

    /**
     * Returns the focused row's left, view-relative top, width and height; focusIndex must be a
     * valid index.
     */
    private int[] getFocusBounds()
    {
        int[] bounds = new int[4];
        Rectangle layout = (Rectangle) layouts.get(focusIndex);

        bounds[0] = 0 + layout.getLeft();
        bounds[1] = rowTop(layout);
        bounds[2] = layout.getWidth();
        bounds[3] = layout.getHeight();

        return bounds;
    }


    // ==================== Navigation ====================

    public final void navigate(String url, byte[] postData)
    {
        // Resolves url against the current page URL, adds the grid parameter, and asks the loader
        // for it, with postData as the body when not null. With no page loaded, url is used
        // unchanged.
        String resolvedUrl = url;

        if (deck != null)
        {
            String currentUrl = deck.getTitle();
            String newUrl;

            // Entity-encoded ampersands from page markup are turned back into plain '&' before
            // resolving.
            newUrl = StringUtils.replaceAll(url, "&amp;", "&");
            if (newUrl != null && currentUrl != null)
            {
                // resolve against the current page URL unless absolute, host-relative or a fragment
                boolean relative = true;

                if (newUrl.startsWith("http://"))
                {
                    if (newUrl.startsWith("http://."))
                    {
                        newUrl = newUrl.substring(7);
                    }
                    else
                    {
                        relative = false;
                    }
                }
                else if (newUrl.startsWith("/"))
                {
                    int pos = 0;
                    int startPos = 1;

                    // For a path starting with '/', everything up to the last "./" is dropped, or
                    // only the leading slash when there is none, and the rest is appended to the
                    // current page's host URL; "/../a/b" keeps "a/b".
                    while ((pos = newUrl.indexOf("./", startPos)) != -1)
                    {
                        startPos = pos + 2;
                    }
                    newUrl = new StringBuffer().append(StringUtils.getHostUrl(currentUrl))
                            .append(newUrl.substring(startPos)).toString();
                    relative = false;
                }
                else if (newUrl.startsWith("#"))
                {
                    relative = false;
                }
                else if (newUrl.indexOf("://") > 0)
                {
                    // another scheme (https://...) is absolute; "://" inside a path or query is not a scheme
                    String scheme = newUrl.substring(0, newUrl.indexOf("://"));
                    relative = scheme.indexOf('/') >= 0 || scheme.indexOf('?') >= 0 || scheme.indexOf('#') >= 0;
                }

                // A relative URL is resolved against the current page's base URL, consuming
                // leading "." and ".." segments.
                if (relative)
                {
                    String baseUrl = StringUtils.getBaseUrl(currentUrl);

                    int baseLevel = 0;
                    int pos = 0;
                    int fragmentPos = 0;
                    String segment = null;

                    while (true)
                    {
                        // Each leading ".." raises the level count and each leading "." is
                        // skipped; for example "../../x.wml" leaves the remainder "x.wml" with two
                        // levels.
                        if ((pos = newUrl.indexOf('/', fragmentPos)) != -1)
                        {
                            segment = newUrl.substring(fragmentPos, pos);

                            if (segment.equals(".."))
                            {
                                baseLevel++;
                                fragmentPos = pos + 1;
                                continue;
                            }

                            if (segment.equals("."))
                            {
                                fragmentPos = pos + 1;
                                continue;
                            }
                        }

                        // With no leading dot segments, the URL is simply appended to the base
                        // URL.
                        if (fragmentPos == 0)
                        {
                            newUrl = new StringBuffer().append(baseUrl).append(newUrl).toString();
                            break;
                        }

                        String remainder = newUrl.substring(fragmentPos);

                        if (baseLevel > 0)
                        {
                            int levelCount = 0;
                            int[] levelLengths = new int[20];
                            int levelPos = 0;

                            pos = 7;
                            while ((levelPos = baseUrl.indexOf('/', pos)) != -1 && levelPos > pos)
                            {
                                pos = levelPos + 1;
                                levelLengths[levelCount++] = levelPos + 1;
                            }

                            if (levelCount <= baseLevel)
                            {
                                newUrl = new StringBuffer().append(StringUtils.getHostUrl(baseUrl)).append(remainder)
                                        .toString();
                            }
                            else
                            {
                                String prefix = baseUrl.substring(0, levelLengths[levelCount - baseLevel - 1]);
                                newUrl = new StringBuffer().append(prefix).append(remainder).toString();
                            }
                        }
                        else
                        {
                            newUrl = new StringBuffer().append(baseUrl).append(remainder).toString();
                        }

                        break;
                    }
                }
            }
            else
            {
                newUrl = null;
            }

            resolvedUrl = newUrl;
            // If resolution gave nothing, the URL as passed is used.
            if (newUrl == null)
            {
                resolvedUrl = url;
            }
        }

        String fullUrl;

        if (resolvedUrl.indexOf("?") >= 0)
        {
            fullUrl = new StringBuffer().append(resolvedUrl).append("&grid=").append(gridCode).toString();
        }
        else
        {
            fullUrl = new StringBuffer().append(resolvedUrl).append("?grid=").append(gridCode).toString();
        }

        try
        {
            // The loading text is shown only after the loader accepts the request; an exception
            // shows the error text and leaves the loading flag unchanged.
            loader.sendRequest(fullUrl, postData);
            setStatusText(style.loadingText);
            loading = true;
        }
        catch (Exception e)
        {
            setStatusText(style.errorText);
        }
    }

    /**
     * Asks the loader to request the current page again and shows the loading text; with no page
     * loaded it does nothing, and any exception shows the error text.
     */
    public final void reload()
    {
        try
        {
            if (deck != null)
            {
                loader.resendRequest(deck);
                setStatusText(style.loadingText);
                loading = true;
            }
        }
        catch (Exception e)
        {
            setStatusText(style.errorText);
        }
    }


    // ==================== Overlay Callbacks ====================

    public final void onAction(MenuPanel dialog, short actionId)
    {
        // Handles the ids of the track menu and its submenus: 36, 55, 56 and 57 open submenus,
        // while 37, 38, 54, 58 and 1001 act on overlayTarget, close the menu, and for all but 37
        // throw a code reporting the result.
        MenuItem[] submenu;

        switch (actionId)
        {
            case 36:
            {
                // Each submenu item gets id 1001 and its playlist as tag; with no playlists, or
                // when the array is null, the menu stays as it is.
                Playlist[] lists = Controller.getInstance().getPlaylistIndex().getVisiblePages();
                if (lists == null)
                {
                    submenu = null;
                }
                else
                {
                    submenu = new MenuItem[lists.length];
                    for (int i = 0; i < submenu.length; i++)
                    {
                        submenu[i] = new MenuItem((short) 1001, lists[i].getName());
                        submenu[i].setTag(lists[i]);
                    }
                }
                if (submenu != null)
                {
                    dialog.openSubMenu(submenu);
                    return;
                }
                break;
            }

            case 37:
            {
                TrackMeta action;
                // A track menu runs the track's extra action; a sequence menu holds the meta
                // action itself. The menu is closed before dispatch, and any exception from the
                // dispatch is dropped.
                if (overlayTarget instanceof TrackInfo)
                {
                    action = ((TrackInfo) overlayTarget).getExtra();
                }
                else
                {
                    action = (TrackMeta) overlayTarget;
                }
                resetOverlay();
                try
                {
                    ActionDispatcher.dispatch(action);
                }
                catch (Exception ex)
                {
                }
                return;
            }

            case 38:
                ((TrackInfo) overlayTarget).setSourceIndex((byte) dialog.getSelectedIndex());
                Controller.getInstance().getPlayManager().playItem((TrackInfo) overlayTarget);
                resetOverlay();
                throw new CodedRuntimeException((byte) 6, "WML_OPERATE_TIP");

            case 54:
                ((TrackInfo) overlayTarget).setSourceIndex((byte) dialog.getSelectedIndex());
                Controller.getInstance().getDownloadManager().download((TrackInfo) overlayTarget);
                resetOverlay();
                throw new CodedRuntimeException((byte) 9, "WML_OPERATE_TIP");

            case 55:
                submenu = TrackListBuilder.buildEntries((TrackInfo) overlayTarget, (short) 54);
                if (submenu != null)
                {
                    dialog.openSubMenu(submenu);
                    return;
                }
                break;

            case 56:
                submenu = TrackListBuilder.buildEntries((TrackInfo) overlayTarget, (short) 38);
                if (submenu != null)
                {
                    dialog.openSubMenu(submenu);
                    return;
                }
                break;

            case 57:
                submenu = TrackListBuilder.buildEntries((TrackInfo) overlayTarget, (short) 58);
                if (submenu != null)
                {
                    dialog.openSubMenu(submenu);
                    return;
                }
                break;

            case 58:
                ((TrackInfo) overlayTarget).setSourceIndex((byte) dialog.getSelectedIndex());
                Controller.getInstance().getPlayManager().queueItem((TrackInfo) overlayTarget);
                resetOverlay();
                throw new CodedRuntimeException((byte) 7, "WML_OPERATE_TIP");

            case 1001:
            {
                // The playlist is looked up again by the submenu position, so the visible pages
                // must be in the same order as when id 36 built the submenu.
                Playlist list = Controller.getInstance().getPlaylistIndex().getVisiblePages()[dialog.getSelectedIndex()];
                Controller.getInstance().getPlaylistIndex().attachEntry((TrackInfo) overlayTarget, list);
                resetOverlay();
                throw new CodedRuntimeException((byte) 8, "WML_OPERATE_TIP");
            }

            default:
                break;
        }
    }

    public final void showFailure()
    {
        // Shows the error text in the footer, which also blocks activation until the status is
        // hidden.
        setStatusText(style.errorText);
    }


    // ==================== Misc ====================

    public final void invalidate()
    {
        // Forces a full redraw of the page on the next paint.
        needsRepaint = true;
    }

    protected final void releaseResources()
    {
    }

    private void setStatusText(final String text)
    {
        // Centres the text in the view and clamps it to the left edge: a width of 176 with text
        // 100 wide gives 38, and text 200 wide gives 0. Setting any text also shows the footer.
        this.statusText = text;
        int textWidth = style.font.stringWidth(text);
        this.statusX = (super.width - textWidth) / 2;
        if (this.statusX < 0)
        {
            this.statusX = 0;
        }
        statusShown = true;
    }

    public final void onHide()
    {
        // Drops the page so paintContent draws no body and most keys are ignored until setResource
        // runs again.
        if (deck != null)
        {
            deck.clearAll();
            deck = null;
        }
        if (elements != null)
        {
            elements.clear();
            elements = null;
        }
        if (layouts != null)
        {
            layouts.clear();
            layouts = null;
        }
    }


    // ==================== Setters / Queries ====================

    public final void setGridCode(final short gridCode)
    {
        // Used for every later request URL and track stamp; it is not applied to requests already
        // sent.
        this.gridCode = gridCode;
    }

    public final boolean isOverlayActive()
    {
        return overlayActive;
    }

    public final boolean isLoading()
    {
        // Loading counts only while the status is still shown, so an error message or a cancel
        // ends it.
        return statusShown && loading;
    }

    public final boolean isIdle()
    {
        // Idle means no load is pending and no menu is open.
        return !isLoading() && !overlayActive;
    }

    protected final void layoutContent()
    {
        // Passes the current view width to the loader and sizes the status bar from the style's
        // bar height and the view width.
        loader.setLayoutWidth(super.width);
        footerHeight = style.barHeight;
        viewWidth = width;
    }
}
