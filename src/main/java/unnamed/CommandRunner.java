/*
 * Runs the built-in commands of a small script interpreter. parseOpcode turns a command name, or
 * its "oNN" tag, into a number, and execute sends that number to one handler along with the
 * argument vector and the variable stack. Each handler takes its arguments with ArgStack.pop in a
 * fixed order and returns a Value, or null when the command gives no result. Static handlers do
 * arithmetic, string and field work; the others act on the Form2 held in form, find components
 * through findComponent and change their text, colors, values, focus or visibility, or move
 * between forms. Many form commands use the current form when the form name is left out, and they
 * detect this from the argument count.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class CommandRunner {
    /**
     * The form this runner acts on. Every non-static handler dereferences it, so it must be set
     * before execute is called with any of those opcodes.
     */
    public Form2 form = null;

    public CommandRunner(Form2 form) {
        this.form = form;
    }

    /**
     * 将指令名转换为操作码.
     */
    public static int parseOpcode(String opName) {
        // opNames is a final array set when the class loads, so this check always passes. The real
        // lookup is the tag shortcut and the name scan below.
        if (CommandRunner.opNames != null) {
            // A name that starts with "o" is read as a tag, and the digits after the "o" are the
            // opcode: "o07" gives 7 and "o85" gives 85. If non-digits follow the "o",
            // Integer.parseInt throws NumberFormatException.
            if (opName.startsWith("o")) {
                return Integer.parseInt(opName.substring(1));
            }
            // Names sit at the odd indices, so the name for code k is at index 2k+1, and i / 2
            // recovers k. For example, "min" at index 5 gives 2. The input is compared with the
            // lowercased table entry, so it must already be lowercase: "setnum" matches, but
            // "setNum" does not.
            for (int i = 1; i < CommandRunner.opNames.length; i += 2) {
                if (opName.equals(CommandRunner.opNames[i].toLowerCase())) {
                    return i / 2;
                }
            }
        }
        // -1 means the name matched no entry.
        return -1;
    }

    /**
     * Holds pairs of entries, 86 pairs in all, for codes o00 through o85. Each even index holds
     * the tag and the next odd index holds the command name. parseOpcode depends on this exact
     * interleaving and order, and the case labels in execute must stay in the same numbering.
     */
    public static final String[] opNames =
    {"o00", "预留", "o01", "print", "o02", "min", "o03", "max", "o04", "asize", "o05", "abs", "o06", "random",
     "o07", "mod", "o08", "println", "o09", "ssize", "o10", "equals", "o11", "def", "o12", "isDef", "o13", "valueOf",
     "o14", "idxOf", "o15", "substr", "o16", "back", "o17", "setNum", "o18",
     "getNum", "o19", "disap", "o20", "getField", "o21", "action", "o22",
     "setText", "o23", "setPic", "o24", "setCol", "o25", "remove", "o26",
     "setOpe", "o27", "getFocusName", "o28", "getText", "o29", "getCmd",
     "o30", "setVal", "o31", "getVal", "o32", "getIS", "o33", "setIS",
     "o34", "setTitle", "o35", "setCmd", "o36", "popForm", "o37", "setField",
     "o38", "getPic", "o39", "setFocus", "o40", "setInType", "o41",
     "clearCmd", "o42", "inputNull", "o43", "setVisible", "o44", "setCover",
     "o45", "getFocus", "o46", "getLen", "o47", "setLen", "o48",
     "getInputSl", "o49", "setName", "o50", "cancelAll", "o51", "setHexCol",
     "o52", "existForm", "o53", "setEq", "o54", "setInput", "o55", "getEq",
     "o56", "setOption", "o57", "setRun", "o58", "setAlt", "o59", "setLKText",
     "o60", "setRKText", "o61", "setFlash", "o62", "switchLabel", "o63",
     "setPanelStr", "o64", "refreshForm", "o65", "setVisibleAll", "o66",
     "setSws", "o67", "setSwv", "o68", "setPanelColor", "o69", "setPanelColors",
     "o70", "getEq1", "o71", "getCover", "o72", "reSetCol", "o73", "setSwId",
     "o74", "find", "o75", "setKeyFbdSte", "o76", "setUsableKey", "o77",
     "getFormName", "o78", "getBackForm", "o79", "setInputType",
     "o80", "getFocusLabel", "o81", "getOption", "o82",
     "setMark", "o83", "removeMark", "o84", "setFormMsg", "o85", "isEngLishNum"};

    /**
     * Sends one opcode to its handler. The handler consumes its arguments from args, so the caller
     * must push them in the order that handler pops them. The return value is the command's
     * result, or null for commands that only have side effects.
     */
    public final Value execute(ArgStack stack,
                               Vector args,
                               int opcode) {
        switch (opcode) {
            // An unknown opcode falls through to case 0 and yields null instead of throwing.
            default:
            case 0: // o00
                return null;
            case 1: // print
                return print(args);
            case 2: // min
                return min(args);
            case 3: // max
                return max(args);
            case 4: // asize
                return arraySize(args);
            case 5: // abs
                return abs(args);
            case 6: // random
                return random();
            case 7: // mod
                return mod(args);
            case 8: // println
                return println(args);
            case 9: // ssize
                return stringSize(args);
            case 10: // equals
                return stringEquals(args);
            case 11: // def
                return setVariable(stack, args);
            case 12: // isDef
                return isDefined(stack, args);
            case 13: // valueOf
                return valueOf(args);
            case 14: // idxOf
                return indexOfString(args);
            case 15: // substr
                return substring(args);
            case 16: // back
                return back(args);
            case 17: // setNum
                return setNum(args);
            case 18: // getNum
                return getNum(args);
            case 19: // disap
                return disappear();
            case 20: // getField
                return getField(args);
            case 21: // action
                return action(args);
            case 22: // setText
                return setText(args);
            case 23: // setPic
                return setPicture(args);
            case 24: // setCol
                return setColor(args);
            case 25: // remove
                return removeComponent(args);
            case 26: // setOpe
                return setOperation(args);
            case 27: // getFocusName
                return getFocusName(args);
            case 28: // getText
                return getText(args);
            case 29: // getCmd
                return getCommand(args);
            case 30: // setVal
                return setValue(args);
            case 31: // getVal
                return getValue(args);
            case 32: // getIS
                return getInputState(args);
            case 33: // setIS
                return setInputState(args);
            case 34: // setTitle
                return setTitle(args);
            case 35: // setCmd
                return setCommand(args);
            case 36: // popForm
                return popForm(args);
            case 37: // setField
                return setField(args);
            case 38: // getPic
                return getPicture(args);
            case 39: // setFocus
                return setFocus(args);
            case 40: // setInType
                return setInputMode(args);
            case 41: // clearCmd
                return clearCommand(args);
            case 42: // inputNull
                return isInputNull(args);
            case 43: // setVisible
                return setVisible(args);
            case 44: // setCover
                return setCover(args);
            case 45: // getFocus
                return getFocus(args);
            case 46: // getLen
                return getLength(args);
            case 47: // setLen
                return setLength(args);
            case 48: // getInputSl
                return getInputSelection(args);
            case 49: // setName
                return setName(args);
            case 50: // cancelAll
                return cancelAll();
            case 51: // setHexCol
                return setHexColor(args);
            case 52: // existForm
                return existForm(args);
            case 53: // setEq
                return setEquation(args);
            case 54: // setInput
                return setInput(args);
            case 55: // getEq
                return getEquation(args);
            case 56: // setOption
                return setOption(args);
            case 57: // setRun
                return setRun(args);
            case 58: // setAlt
                return setAlternate(args);
            case 59: // setLKText
                return setLeftKeyText(args);
            case 60: // setRKText
                return setRightKeyText(args);
            case 61: // setFlash
                return setFlash(args);
            case 62: // switchLabel
                return switchLabel(args);
            case 63: // setPanelStr
                return setPanelString(args);
            case 64: // refreshForm
                return refreshForm(args);
            case 65: // setVisibleAll
                return setVisibleAll(args);
            case 66: // setSws
                return setSwitchState(args);
            case 67: // setSwv
                return setSwitchValue(args);
            case 68: // setPanelColor
                return setPanelColor(args);
            case 69: // setPanelColors
                return setPanelColors(args);
            case 70: // getEq1
                return getEquation1(args);
            case 71: // getCover
                return getCover(args);
            case 72: // reSetCol
                return resetColor(args);
            case 73: // setSwId
                return setSwitchId(args);
            case 74: // find
                return existItem(args);
            case 75: // setKeyFbdSte
                return setKeyForbidState(args);
            case 76: // setUsableKey
                return setUsableKey(args);
            case 77: // getFormName
                return getFormName(args);
            case 78: // getBackForm
                return getBackForm(args);
            case 79: // setInputType
                return setInputType(args);
            case 80: // getFocusLabel
                return getFocusLabel(args);
            case 81: // getOption
                return getOption(args);
            case 82: // setMark
                return setMark(args);
            case 83: // removeMark
                return removeMark(args);
            case 84: // setFormMsg
                return setFormMessage(args);
            case 85: // isEngLishNum
                return isAlphanumeric(args);
        }
    }

    private static Value print(Vector args) {
        // Converts whatever value was popped to text with asString, so numbers and booleans print
        // as well as strings.
        String text = ((Value) ArgStack.pop(args)).asString();
        System.out.print(text);
        return null;
    }

    private static Value println(Vector args) {
        // A missing value, or one whose text is null, prints an empty line instead of the word
        // "null".
        Value value = (Value) ArgStack.pop(args);
        String text = value == null ? null : value.asString();
        if (text == null) {
            System.out.println();
        } else {
            System.out.println(text);
        }
        return null;
    }

    private static IntValue min(Vector args) {
        // The two values are popped in order, but min, and max below, are symmetric, so the pop
        // order does not affect the result.
        int a = ((IntValue) ArgStack.pop(args)).value;
        int b = ((IntValue) ArgStack.pop(args)).value;
        return new IntValue((a > b) ? (b) : (a));
    }

    private static IntValue max(Vector args) {
        int a = ((IntValue) ArgStack.pop(args)).value;
        int b = ((IntValue) ArgStack.pop(args)).value;
        return new IntValue((a > b) ? (a) : (b));
    }

    private static IntValue arraySize(Vector args) {
        // The argument must be a CommandTable. The size is the length of its elements array.
        CommandTable table = (CommandTable) ArgStack.pop(args);
        return new IntValue(table.elements.length);
    }

    private static IntValue abs(Vector args) {
        // Math.abs(Integer.MIN_VALUE) overflows and stays negative, so the result is not always
        // non-negative.
        int a = ((IntValue) ArgStack.pop(args)).value;
        return new IntValue(Math.abs(a));
    }

    /**
     * One generator is shared by every runner, so all random calls draw from a single sequence.
     */
    private static Random random = new Random();

    private static Value random() {
        // nextInt covers the whole int range, negative values included. Scripts must reduce the
        // result, for example with mod, to get a bounded number.
        return new IntValue(random.nextInt());
    }

    private static IntValue mod(Vector args) {
        int a = ((IntValue) ArgStack.pop(args)).value;
        int b = ((IntValue) ArgStack.pop(args)).value;
        // Java's remainder takes the sign of the first popped value: -7 % 3 gives -1. A zero
        // second value throws ArithmeticException.
        return new IntValue(a % b);
    }

    private static IntValue stringSize(Vector args) {
        String text = ((StringValue) ArgStack.pop(args)).text;
        return new IntValue(text.length());
    }

    private static BoolValue stringEquals(Vector args) {
        // String.equals is case-sensitive: "Ok" and "ok" compare false.
        String a = ((StringValue) ArgStack.pop(args)).text;
        String b = ((StringValue) ArgStack.pop(args)).text;
        return new BoolValue(a.equals(b));
    }

    private static Value setVariable(ArgStack stack,
                                     Vector args) {
        // The name is popped first and the value second, and the pair is stored on the caller's
        // stack.
        String variableName = ((StringValue) ArgStack.pop(args)).text;
        Value variableValue = (Value) ArgStack.pop(args);
        stack.store(variableName, variableValue);
        return null;
    }

    private static BoolValue isDefined(ArgStack stack,
                                       Vector args) {
        String variableName = ((StringValue) ArgStack.pop(args)).text;
        Value variableValue = stack.lookup(variableName);
        // Reports defined only when lookup returns a non-null Value.
        if (variableValue == null) {
            return new BoolValue(false);
        }
        return new BoolValue(true);
    }

    private static IntValue valueOf(Vector args) {
        String a = ((StringValue) ArgStack.pop(args)).text;
        // A null text gives 0. Any other text must be a decimal int, or Integer.parseInt throws
        // NumberFormatException.
        if (a != null) {
            return new IntValue(Integer.parseInt(a));
        }
        return new IntValue(0);
    }

    private static IntValue indexOfString(Vector args) {
        String a = ((StringValue) ArgStack.pop(args)).text;
        String b = ((StringValue) ArgStack.pop(args)).text;
        // Searches the first popped string for the second: "hello" and "ll" give 2. A missing
        // substring, or a null text on either side, gives -1.
        if (a != null && b != null) {
            return new IntValue(a.indexOf(b));
        }
        return new IntValue(-1);
    }

    private static StringValue substring(Vector args) {
        String s = ((StringValue) ArgStack.pop(args)).text;
        int startIndex = ((IntValue) ArgStack.pop(args)).value;
        int nChars = ((IntValue) ArgStack.pop(args)).value;
        StringBuffer buf = new StringBuffer();
        // Copies up to nChars characters from startIndex and silently skips positions past the
        // end. With "abcdef", start 4 and count 5, only indexes 4 and 5 exist, so the result is
        // "ef". A count of zero or less gives an empty string.
        for (int i = startIndex; i < startIndex + nChars; ++i) {
            if (i < s.length()) {
                buf.append(s.charAt(i));
            }
        }
        return new StringValue(buf.toString());
    }

    private Value back(Vector args) {
        // The single argument picks the mode. An int counts levels to go back, and a string names
        // the form to return to.
        Object backCmd = ArgStack.pop(args);
        FormHost cmd = form;
        // The current form is cancelled before the chain is walked. The walk then starts from that
        // same form.
        form.cancel();
        if (backCmd instanceof IntValue) {
            int k = ((IntValue) backCmd).value;
            // Goes through k+1 hosts, starting with the current form. Each gets handle(null)
            // before the walk moves to next(). With k = 0, only the current form is handled, and
            // with k = 1 its next host is handled too. The loop stops early once next() returns
            // null.
            for (int i = 0; i <= k; ++i) {
                if (cmd != null) {
                    cmd.handle(null);
                    cmd = cmd.next();
                }
            }
        } else if (backCmd instanceof StringValue) {
            // Calls handle(null) on each host up the chain. It stops after handling the first
            // Form2 whose name equals the argument. If no host matches, it handles every host
            // until next() returns null.
            FormHost c = cmd;
            while (c != null) {
                c.handle(null);
                if (c instanceof Form2) {
                    Form2 backForm = (Form2) c;
                    if (((StringValue) backCmd).text.equals(backForm.name)) {
                        break;
                    }
                }
                c = c.next();
            }
        }
        return null;
    }

    private Value setNum(Vector args) {
        MarkupNode f = null;
        Object num1 = null;
        // Two arguments mean a component name followed by a number. One argument means a number
        // for the focused item of the current form. Nothing changes unless the value is an
        // IntValue and the target is a UiItem.
        if (args.size() == 2) {
            f = findComponent(((StringValue) ArgStack.pop(args)).text);
            num1 = ArgStack.pop(args);
        } else {
            num1 = ArgStack.pop(args);
            f = form.focusedItem;
        }
        if (num1 instanceof IntValue) {
            if (f instanceof UiItem) {
                UiItem d = (UiItem) f;
                d.setNumber(((IntValue) num1).value);
            }
        }
        return null;
    }

    private Value getNum(Vector args) {
        MarkupNode f = null;
        // With no argument, the focused item of the current form is read. If the target is not a
        // UiItem, the result is null.
        if (args.size() > 0) {
            f = findComponent(((StringValue) ArgStack.pop(args)).text);
        } else {
            f = form.focusedItem;
        }
        if (f instanceof UiItem) {
            UiItem d = (UiItem) f;
            return new IntValue(d.number);
        }
        return null;
    }

    private Value disappear() {
        // The host and overlay are read before cancel() so that both can still be used afterwards.
        FormHost par = form.host;
        Form2 childForm = form.overlay;
        form.cancel();
        if (par != null) {
            // The host receives the overlay, or null when there is none, in place of this form.
            par.handle(childForm);
            if (par instanceof Form2) {
                Form2 f = (Form2) par;
                // Only when there was no overlay to pass back, and the host has a runAction, is
                // the host flagged to auto-run.
                if ( (childForm == null) && f.runAction != null) {
                    f.autoRun = true;
                }
            }
        }
        // Finally the current form itself is handled with null, whether or not it has a host.
        form.handle(null);
        return null;
    }

    /**
     * 按 "窗体名.组件名" 或当前窗体内的组件名查找组件.
     */
    private MarkupNode findComponent(String s) {
        // Splits at the first dot. "main.ok" looks up item "ok" in form "main", and any later dots
        // stay in the item name. An unknown form gives null. A name without a dot is searched in
        // the current form only.
        int position = s.indexOf('.');
        if (position >= 0) {
            String formName = s.substring(0, position);
            GroupNode frm = form.findForm(formName);
            if (frm != null) {
                return frm.findByName(s.substring(position + 1));
            }
            return null;
        }
        return form.findByName(s);
    }

    private static Value getField(Vector args) {
        String text = ((StringValue) ArgStack.pop(args)).text;
        int index = ((IntValue) ArgStack.pop(args)).value;
        // The string and index are popped in that order, and the result is whatever
        // Painter.getField returns for them.
        return new StringValue(Painter.getField(text, index));

    }

    private Value action(Vector args) {
        String command1 = ((StringValue) ArgStack.pop(args)).text;
        // Sends the command text to the current form as if one of its items had issued it, with
        // the form itself as the source.
        form.onItemCommand(form, command1);
        return null;
    }

    private Value setText(Vector args) {
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        String comText = ((StringValue) ArgStack.pop(args)).text;
        MarkupNode f;
        f = findComponent(itemName);
        if (f != null) {
            // The literal text "null" clears the caption to a real null, because script strings
            // cannot carry a null.
            if (comText.equals("null")) {
                f.setCaption(null);
            } else {
                f.setCaption(comText);
            }
        }
        return null;
    }

    private Value setPicture(Vector args) {
        String sName = ((StringValue) ArgStack.pop(args)).text;
        int picId = ((IntValue) ArgStack.pop(args)).value;
        MarkupNode findItem;
        findItem = findComponent(sName);
        if (findItem != null) {
            // The picture id is popped even when the component is not found, so the argument count
            // stays the same either way.
            findItem.setIcon(picId);
        }
        return null;
    }

    private Value getPicture(Vector args) {
        MarkupNode node;
        String text = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(text);
        if (node != null) {
            return new IntValue(node.getIcon());
        } else {
            return null;
        }
    }

    private Value setColor(Vector args) {
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        int col = ((IntValue) ArgStack.pop(args)).value;
        MarkupNode f = findComponent(itemName);
        // Only UiItem text colors are set here. setHexColor below also handles ChoiceItem.
        if (f instanceof UiItem) {
            UiItem it = (UiItem) f;
            it.textColor = col;
        }
        return null;
    }

    private Value setHexColor(Vector args) {
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        String col = ((StringValue) ArgStack.pop(args)).text;
        MarkupNode node = findComponent(itemName);
        if (node instanceof UiItem) {
            UiItem it = (UiItem) node;
            // The color is parsed as base 16, so "FF0000" becomes 16711680. Text above 7FFFFFFF,
            // such as "FFFFFFFF", is out of int range, and Integer.parseInt throws
            // NumberFormatException.
            it.textColor = Integer.parseInt(col, 16);
        } else if (node instanceof ChoiceItem) {
            ChoiceItem it1 = (ChoiceItem) node;
            it1.textColor = Integer.parseInt(col, 16);
        }
        return null;
    }

    private Value removeComponent(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        if (node != null) {
            // The removal is made through the node's root and not through the current form, so a
            // "form.item" name removes the item from that other form.
            node.root().removeChild(node);
        }
        return null;

    }

    private Value setOperation(Vector args) {
        // setActive is static on Form2, so this switches a flag shared by all forms, not just the
        // current one.
        Form2.setActive(((BoolValue) ArgStack.pop(args)).value);
        return null;
    }

    private Value getEquation(Vector args) {
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        boolean show = ((BoolValue) ArgStack.pop(args)).value;
        MarkupNode node = findComponent(itemName);
        // Clears the ChoiceItem and sets it up again against the current form, using the popped
        // show flag.
        if (node instanceof ChoiceItem) {
            ((ChoiceItem) node).clear();
            ((ChoiceItem) node).setup(form, show);
        }
        return null;
    }

    private Value setName(Vector args) {

        MarkupNode node = findComponent(((StringValue) ArgStack.pop(args)).text);
        String name1 = ((StringValue) ArgStack.pop(args)).text;
        if (node != null) {
            // The node keeps only the new name, so later lookups by the old name return null.
            node.name = name1;
        }
        return null;
    }

    private Value getFocusName(Vector args) {
        Form2 form1 = null;
        // No argument means the current form. Otherwise the single argument names the form. The
        // result is null when the form is missing or nothing is focused.
        if (args.size() == 0) {
            form1 = form;
        } else {
            String str = ((StringValue) ArgStack.pop(args)).text;
            form1 = form.findForm(str);
        }
        if (form1 != null && form1.focusedItem != null) {
            return new StringValue(form1.focusedItem.name);
        }
        return null;
    }

    private Value getText(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        if (node == null) {
            return null;
        }
        StringValue text1 = new StringValue(node.caption);
        // A null caption is returned as an empty string, so scripts can compare the text without a
        // null check.
        if (text1.text == null) {
            text1.text = "";
        }
        return text1;
    }

    private Value getCommand(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        StringValue text1 = null;
        // Only UiItem has a command. Any other node, or a missing one, yields null.
        if (node instanceof UiItem) {
            UiItem it = (UiItem) node;
            text1 = new StringValue(it.command);
        }
        return text1;
    }

    private Value setValue(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        // The value is popped after the name whatever the node's type. ChoiceItem goes through
        // setValue, while UiItem gets its value field assigned directly.
        StringValue value1 = (StringValue) ArgStack.pop(args);
        if (node instanceof ChoiceItem) {
            ((ChoiceItem) node).setValue(value1.text);
        } else if (node instanceof UiItem) {
            UiItem it = (UiItem) node;
            it.value = value1.text;
        }
        return null;
    }

    private Value setAlternate(Vector args) {
        MarkupNode node = findComponent(((StringValue) ArgStack.pop(args)).text);
        StringValue value1 = (StringValue) ArgStack.pop(args);
        if (node instanceof UiItem) {
            // As with setText, the literal "null" clears the hint.
            if (value1.text.equals("null")) {
                ( (UiItem) node).hint = null;
            } else {
                ( (UiItem) node).hint = (value1.text);
            }
        } else if (node instanceof ChoiceItem) {
            if (value1.text.equals("null")) {
                ( (ChoiceItem) node).hint = null;
            } else {
                ( (ChoiceItem) node).hint = (value1.text);
            }
        }
        return null;
    }

    private Value setEquation(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        StringValue value1 = (StringValue) ArgStack.pop(args);
        node = findComponent(itemName);
        if (node instanceof UiItem) {
            UiItem it = (UiItem) node;
            // The popped text is passed to parseSpec, which decides how the UiItem reads it.
            it.parseSpec(value1.text);
        }
        return null;
    }

    private Value setInput(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        StringValue text1 = null;
        if (node instanceof UiItem) {
            UiItem it = (UiItem) node;
            // Despite the opcode name, nothing is written here. The command returns the item's
            // encodeEffect text, or null when the target is not a UiItem.
            text1 = new StringValue(it.encodeEffect());
        }

        return text1;
    }

    private Value getEquation1(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        StringValue text1 = null;
        if (node instanceof UiItem) {
            UiItem it = (UiItem) node;
            // Returns the item's encodeBoost text, or null when the target is not a UiItem.
            text1 = new StringValue(it.encodeBoost());
        }
        return text1;
    }

    private Value getCover(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        if (node instanceof UiItem) {
            UiItem d = (UiItem) node;
            // Returns the UiItem's cover value. Any other node, or a missing one, gives null.
            return new IntValue(d.cover);
        }
        return null;
    }

    private Value resetColor(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        if (node instanceof UiItem) {
            UiItem d = (UiItem) node;
            d.resetTextColor();
        }
        return null;
    }

    private Value getValue(Vector args) {
        StringValue text1 = null;
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        // A missing component gives an empty string. A component that is neither a UiItem nor a
        // ChoiceItem gives null, so scripts see two different results for these cases.
        if (node != null) {
            if (node instanceof UiItem) {
                UiItem d = (UiItem) node;
                text1 = new StringValue(d.value);
            } else if (node instanceof ChoiceItem) {
                ChoiceItem key = (ChoiceItem) node;
                text1 = new StringValue(key.selectedValue);
            }
        } else {
            text1 = new StringValue("");
        }
        return text1;
    }

    private Value getInputState(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        // Returns the ChoiceItem's choiceValue. A missing component or one of any other type gives
        // an empty string.
        if (node != null && node instanceof ChoiceItem) {
            ChoiceItem it = (ChoiceItem) node;
            return new StringValue(it.choiceValue);
        } else {
            return new StringValue("");
        }
    }

    private Value getLength(Vector args) {
        IntValue aValue = null;
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        if (node instanceof ChoiceItem) {
            ChoiceItem it = (ChoiceItem) node;
            // Reports the ChoiceItem's maxLength limit, or null for other nodes.
            aValue = new IntValue(it.maxLength);
        }
        return aValue;
    }

    private Value getInputSelection(Vector args) {
        IntValue aValue = null;
        MarkupNode node;
        String name1 = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(name1);
        if (node instanceof ChoiceItem) {
            ChoiceItem it = (ChoiceItem) node;
            // Gives the length of the ChoiceItem's current choiceValue, not of its limit.
            aValue = new IntValue(it.choiceValue.length());
        }
        return aValue;
    }

    private Value setLength(Vector args) {
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        int len = ((IntValue) ArgStack.pop(args)).value;
        MarkupNode f = findComponent(itemName);
        if (f instanceof ChoiceItem) {
            ((ChoiceItem) f).maxLength = len;
            // The limit is always stored on the item. The text box, when there is one, gets it
            // too.
            if ( ( (ChoiceItem) f).textBox != null) {
                ( (ChoiceItem) f).textBox.setMaxSize(len);
            }
        }
        return null;
    }

    private Value setInputState(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        if (node instanceof ChoiceItem) {
            ChoiceItem it = (ChoiceItem) node;
            // The state text is popped only when the target is a ChoiceItem. Otherwise it stays in
            // args.
            String inputState = ((StringValue) ArgStack.pop(args)).text;
            it.setText(inputState);
        }
        return null;
    }

    private Value setTitle(Vector args) {
        Form2 form2 = null;
        // One argument means the title alone, applied to the current form. Otherwise the form name
        // is popped first and the title second. The same pattern is used by the other setters that
        // take an optional form name.
        if (args.size() == 1) {
            form2 = form;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
        }
        if (form2 != null) {
            form2.title = ((StringValue) ArgStack.pop(args)).text;
        }
        return null;
    }

    private Value setLeftKeyText(Vector args) {
        Form2 form2 = null;
        // Same optional form-name pattern as setTitle, this time for the left key text.
        if (args.size() == 1) {
            form2 = form;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
        }
        if (form2 != null) {
            form2.leftKeyText = ((StringValue) ArgStack.pop(args)).text;
        }
        return null;
    }

    private Value setRightKeyText(Vector args) {
        Form2 form2 = null;
        // Same optional form-name pattern, for the right key text.
        if (args.size() == 1) {
            form2 = form;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
        }
        if (form2 != null) {
            form2.rightKeyText = ((StringValue) ArgStack.pop(args)).text;
        }
        return null;
    }

    private Value setCommand(Vector args) {
        MarkupNode f;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        String itemCommand = ((StringValue) ArgStack.pop(args)).text;
        f = findComponent(itemName);
        if (f != null) {
            if (f instanceof UiItem) {
                UiItem it = (UiItem) f;
                // Only UiItem targets take a command. For any other node, the popped text is
                // dropped.
                it.setCommand(itemCommand);
            }
        }
        return null;
    }

    private Value popForm(Vector args) {
        // Two arguments give a form name and then a child form name within it. The child is looked
        // up only when that outer form exists.
        if (args.size() == 2) {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            Form2 form1;
            form1 = form.findForm(name1);
            String name = ((StringValue) ArgStack.pop(args)).text;
            Form2 fm2 = form1 == null ? null : form1.findChildByName(name);
            if (fm2 != null) {
                // The child is shown through the current form's handle, even when it was found
                // under another form. It is then flagged to auto-run, and Form2 activity is
                // switched on.
                form.handle(fm2);
                fm2.autoRun = true;
                Form2.setActive(true);
            }
        } else {
            // With one argument, the child form is looked up under the current form.
            String name = ((StringValue) ArgStack.pop(args)).text;
            Form2 fm2 = form.findChildByName(name);
            if (fm2 != null) {
                form.handle(fm2);
                fm2.autoRun = true;
                Form2.setActive(true);
            }
        }
        return null;
    }

    private static Value setField(Vector args) {
        String s = ((StringValue) ArgStack.pop(args)).text;
        int index = ((IntValue) ArgStack.pop(args)).value;
        String value = ((StringValue) ArgStack.pop(args)).text;
        return new StringValue(Painter.setField(s, index, value));
    }

    private Value setFocus(Vector args) {
        Form2 form2 = null;
        String itemName;
        if (args.size() == 1) {
            form2 = form;
            itemName = ((StringValue) ArgStack.pop(args)).text;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
            itemName = ((StringValue) ArgStack.pop(args)).text;
        }
        if (form2 != null) {
            // For the current form, findComponent is used, so "form.item" names work. For a named
            // form, only a plain item name is looked up in that form. The result may be null and
            // is still passed to setFocus.
            MarkupNode item = form2 == form ? findComponent(itemName) : form2.findByName(itemName);
            form2.setFocus(item);
        }
        return null;
    }

    private Value getFocus(Vector args) {
        Form2 form2 = null;
        if (args.size() == 0) {
            form2 = form;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
        }
        // Gives false both when the form is missing and when nothing in it is focused.
        if (form2 == null || form2.focusedItem == null) {
            return new BoolValue(false);
        } else {
            return new BoolValue(true);
        }
    }

    private Value setInputMode(Vector args) {
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        boolean inputMode = ((BoolValue) ArgStack.pop(args)).value;
        MarkupNode item = findComponent(itemName);
        // The popped boolean becomes the ChoiceItem's masked flag. Other node types are ignored.
        if (item instanceof ChoiceItem) {
            ( (ChoiceItem) item).masked = inputMode;
        }
        return null;
    }

    private Value clearCommand(Vector args) {
        String name = ((StringValue) ArgStack.pop(args)).text;
        MarkupNode item = findComponent(name);
        if (item != null) {
            // Clearing goes through setCommand(null), not through a direct field write.
            if (item instanceof UiItem) {
                ( (UiItem) item).setCommand(null);
            }
        }
        return null;
    }

    private Value isInputNull(Vector args) {
        MarkupNode node = findComponent(((StringValue) ArgStack.pop(args)).text);
        // Gives false only for a ChoiceItem whose hasValue() is false. Any other node, or a
        // missing one, gives true.
        if (node instanceof ChoiceItem) {
            if (! ( (ChoiceItem) node).hasValue()) {
                return new BoolValue(false);
            }
        }
        return new BoolValue(true);
    }

    private Value setVisible(Vector args) {
        MarkupNode node = findComponent(((StringValue) ArgStack.pop(args)).text);
        if (node != null) {
            // The flag is popped only when the component exists, so for a missing name it stays in
            // args.
            node.visible = ((BoolValue) ArgStack.pop(args)).value;
        }
        return null;
    }

    private Value setCover(Vector args) {
        MarkupNode f;
        String name = ((StringValue) ArgStack.pop(args)).text;
        int cover = ((IntValue) ArgStack.pop(args)).value;
        f = findComponent(name);
        if (f instanceof UiItem) {
            UiItem it = (UiItem) f;
            it.setCover(cover);
        }
        return null;
    }

    private Value cancelAll() {
        // Starts at the topmost overlay and follows next() down the chain. Each host is handled
        // with null and then cancelled, until next() returns null.
        FormHost topmostOverlay = form.topmostOverlay();
        while (topmostOverlay != null) {
            topmostOverlay.handle(null);
            topmostOverlay.cancel();
            topmostOverlay = topmostOverlay.next();
        }
        return null;
    }

    private Value existForm(Vector args) {
        // Gives true when findForm locates a form by that name from the current form.
        Form2 form2;
        String name1 = ((StringValue) ArgStack.pop(args)).text;
        form2 = form.findForm(name1);
        if (form2 != null) {
            return new BoolValue(true);
        }
        return new BoolValue(false);
    }

    private Value setPanelString(Vector args) {
        Form2 form2 = null;
        // Same optional form-name pattern. The popped text goes to setDialogText on the chosen
        // form.
        if (args.size() == 1) {
            form2 = form;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
        }
        if (form2 != null) {
            form2.setDialogText(((StringValue) ArgStack.pop(args)).text);
        }
        return null;
    }

    private Value refreshForm(Vector args) {
        Form2 form2 = null;
        // No argument relays out the current form. One argument names the form to relay out.
        if (args.size() == 0) {
            form2 = form;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name1);
        }
        if (form2 != null) {
            form2.relayout();
        }
        return null;
    }

    private Value setVisibleAll(Vector args) {
        Form2 form2 = null;
        if (args.size() == 1) {
            form2 = form;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name1);
        }
        if (form2 != null) {
            // The flag is applied to the whole form through setItemsVisible, not to a single item.
            form2.setItemsVisible(((BoolValue) ArgStack.pop(args)).value);
        }
        return null;
    }

    private Value setSwitchState(Vector args) {
        MarkupNode key = findComponent(((StringValue) ArgStack.pop(args)).text);
        if (key != null) {
            // The option text is popped only when the target is a ChoiceItem, and it is added with
            // addItem.
            if (key instanceof ChoiceItem) {
                ( (ChoiceItem) key).addItem(((StringValue) ArgStack.pop(args)).text);
            }
        }
        return null;
    }

    private Value setSwitchValue(Vector args) {
        MarkupNode key = findComponent(((StringValue) ArgStack.pop(args)).text);
        if (key != null) {
            // Same as setSwitchState, but the popped text is removed with removeItem.
            if (key instanceof ChoiceItem) {
                ( (ChoiceItem) key).removeItem(((StringValue) ArgStack.pop(args)).text);
            }
        }
        return null;
    }

    private Value setPanelColor(Vector args) {
        Form2 form2 = null;
        if (args.size() == 1) {
            form2 = form;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name1);
        }
        if (form2 != null) {
            // Same optional form-name pattern. The color text is passed unparsed to the form's
            // setColor.
            form2.setColor(((StringValue) ArgStack.pop(args)).text);
        }
        return null;
    }

    private Value setPanelColors(Vector args) {
        Form2 form2 = null;
        if (args.size() == 1) {
            form2 = form;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
        }
        if (form2 != null) {
            form2.setColors(((StringValue) ArgStack.pop(args)).text);
        }
        return null;
    }

    private Value setSwitchId(Vector args) {
        MarkupNode item = findComponent( ( (StringValue) ArgStack.pop(args)).text);
        if (item != null) {
            if (item instanceof ChoiceItem) {
                // The id is popped only for a ChoiceItem and is passed to select.
                int id = ( (IntValue) ArgStack.pop(args)).value;
                ( (ChoiceItem) item).select(id);
            }
        }
        return null;
    }

    private Value existItem(Vector args) {
        MarkupNode f = findComponent( ( (StringValue) ArgStack.pop(args)).text);
        if (f == null) {
            // Reports presence as the int 1 or 0, not as a BoolValue.
            return new IntValue(0);
        } else {
            return new IntValue(1);
        }
    }

    private Value setKeyForbidState(Vector args) {
        Form2 form2 = null;
        // Same optional form-name pattern. The popped boolean switches the form's key filter on or
        // off.
        if (args.size() == 1) {
            form2 = form;
        } else {
            String str = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(str);
        }
        if (form2 != null) {
            form2.setKeyFilterEnabled(((BoolValue) ArgStack.pop(args)).value);
        }
        return null;
    }

    private Value setUsableKey(Vector args) {
        Form2 form2 = null;
        if (args.size() == 1) {
            form2 = form;
        } else {
            String str = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(str);
        }
        if (form2 != null) {
            // The popped text becomes the form's key filter.
            form2.setKeyFilter( ( (StringValue) ArgStack.pop(args)).text);
        }
        return null;
    }

    private Value getFormName(Vector args) {
        // The variable is typed as MarkupNode, which is enough to read name. A Form2 fits in it.
        MarkupNode form2 = null;
        if (args.size() == 0) {
            form2 = form;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name1);
        }
        if (form2 != null) {
            return new StringValue(form2.name);
        }
        return null;
    }

    private Value getBackForm(Vector args) {
        Form2 form2 = null;
        if (args.size() == 0) {
            form2 = form;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name1);
        }
        if (form2 != null) {
            // Gives the host's name only when the host is itself a Form2. A null host, or one of
            // another type, gives null.
            if (form2.host instanceof Form2) {
                return new StringValue( ( (Form2) form2.host).name);
            }
        }
        return null;
    }

    private Value setInputType(Vector args) {
        MarkupNode node;
        String name = ((StringValue) ArgStack.pop(args)).text;
        StringValue inputType1 = (StringValue) ArgStack.pop(args);
        node = findComponent(name);
        if (node instanceof ChoiceItem) {
            ChoiceItem item = (ChoiceItem) node;
            item.setInputType(inputType1.text);
        }
        return null;
    }

    private Value getFocusLabel(Vector args) {
        Form2 form2 = null;
        if (args.size() == 0) {
            form2 = form;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name1);
        }
        if (form2 != null) {
            // Returns the form's selectedTab index as an int.
            return new IntValue(form2.selectedTab);

        }
        return null;
    }

    private Value setOption(Vector args) {
        Form2 form2 = null;
        String option1 = null;
        if (args.size() == 1) {
            form2 = form;
            option1 = ((StringValue) ArgStack.pop(args)).text;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name1);
            option1 = ((StringValue) ArgStack.pop(args)).text;
        }
        // Setting the label also flags the form to auto-run and switches Form2 activity on.
        if (form2 != null) {
            form2.label = option1;
            form2.autoRun = true;
            Form2.setActive(true);
        }
        return null;
    }

    private Value getOption(Vector args) {
        Form2 f = null;
        if (args.size() == 0) {
            f = form;
        } else {
            String name1 = ((StringValue) ArgStack.pop(args)).text;
            f = form.findForm(name1);
        }
        if (f != null) {
            return new StringValue(f.label);
        }
        // A missing form gives an empty string.
        return new StringValue("");

    }

    private Value setFlash(Vector args) {
        MarkupNode node;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        String flash = ((StringValue) ArgStack.pop(args)).text;
        node = findComponent(itemName);
        // ButtonField is checked first, so a ButtonField that is also a UiItem takes this branch.
        // A null text or the literal "null" clears flashMode in both branches.
        if (node instanceof ButtonField) {
            if (flash != null && (!flash.equals("null"))) {
                ( (ButtonField) node).flashMode = flash;
            } else {
                ( (ButtonField) node).flashMode = null;
            }
        } else if (node instanceof UiItem) {
            if (flash != null && (!flash.equals("null"))) {
                ( (UiItem) node).flashMode = flash;
            } else {
                ( (UiItem) node).flashMode = null;
            }
        }
        return null;
    }

    private Value switchLabel(Vector args) {
        String name1 = ((StringValue) ArgStack.pop(args)).text;
        String label1 = ((StringValue) ArgStack.pop(args)).text;
        // The form name is always required here. There is no default to the current form.
        Form2 form2 = form.findForm(name1);
        if (form2 != null) {
            form2.selectLabel(label1);
        }
        return null;
    }

    private Value setMark(Vector args) {
        MarkupNode item;
        String itemName = ((StringValue) ArgStack.pop(args)).text;
        String mark1 = ((StringValue) ArgStack.pop(args)).text;
        item = findComponent(itemName);
        if (item != null) {
            // Only UiItem targets get the mark. For any other node, the popped text is dropped.
            if (item instanceof UiItem) {
                ( (UiItem) item).setMark(mark1);
            }
        }
        return null;
    }

    private Value removeMark(Vector args) {
        MarkupNode node;
        // Every argument is a component name. The count is read once up front, and each pass pops
        // one name and clears its mark.
        int len = args.size();
        for (int n = 0; n < len; n++) {
            String itemName = ((StringValue) ArgStack.pop(args)).text;
            node = findComponent(itemName);
            if (node != null) {
                if (node instanceof UiItem) {
                    ( (UiItem) node).setMark(null);
                }
            }

        }
        return null;
    }

    private Value setFormMessage(Vector args) {
        Form2 form2 = null;
        String message1 = null;
        if (args.size() == 1) {
            form2 = form;
            message1 = ((StringValue) ArgStack.pop(args)).text;
        } else {
            String name;
            name = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(name);
            message1 = ((StringValue) ArgStack.pop(args)).text;
        }

        if (form2 != null) {
            // Replacing the message also resets both scroll positions to 0, so the new text starts
            // from its beginning.
            form2.message = message1;
            form2.messageScrollStart = 0;
            form2.messageScroll = 0;
        }
        return null;
    }

    private static Value isAlphanumeric(Vector args) {
        String s = ((StringValue) ArgStack.pop(args)).text;
        // The literal "null" counts as not alphanumeric.
        if (s.equals("null")) {
            return new BoolValue(false);
        }
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            char ch = c[i];
            // Accepts ASCII letters and digits only. A space, '-', or a non-ASCII letter such as
            // 'é' returns false at once.
            if ( (ch >= 'a' && ch <= 'z') || ( (ch >= 'A' && ch <= 'Z'))
                || ( (ch >= '0' && ch <= '9'))) {
                // True is returned on reaching the last character after all the earlier ones
                // passed: "ab1" gives true.
                if (i == (c.length - 1)) {
                    return new BoolValue(true);
                }
            } else {
                return new BoolValue(false);
            }
        }
        // Reached only for an empty string, where the loop never runs, so "" gives false.
        return new BoolValue(false);
    }

    private Value setRun(Vector args) {
        Form2 form2 = null;
        boolean run1 = false;
        if (args.size() == 1) {
            form2 = form;
            run1 = ( (BoolValue) ArgStack.pop(args)).value;
        } else {
            String formName = ((StringValue) ArgStack.pop(args)).text;
            form2 = form.findForm(formName);
            run1 = ( (BoolValue) ArgStack.pop(args)).value;
        }
        if (form2 != null) {
            // The form's autoRun is set to the popped flag, but Form2 activity is switched on even
            // when that flag is false.
            form2.autoRun = run1;
            Form2.setActive(true);
        }
        return null;
    }

}
