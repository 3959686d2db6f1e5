/*
 * Runs a stack machine over script bytecode held by the player. execute reads one opcode byte at a
 * time at player.readPos; each case pops its operands from and pushes its results onto a stack
 * kept as two parallel tracks, ints and Objects, and hands system calls to executeSystemCall.
 * Handler calls go to player.dispatch, and leaveFrame later unwinds the frame these opcodes
 * expect: the parameters, then their count, then the saved frame base, then the handler's own
 * slots. Locals live in their own list, which saveVariables and jumpTo carry by name through the
 * variables table when another movie loads. The pop helpers coerce values among int, Integer,
 * Double, String and ImList, and the shared zero Integer marks a zero value.
 */
package com.melrolin.v251;

import java.awt.Event;
import java.util.Date;
import java.util.Hashtable;

public class ImRanto {
    /**
     * Supplies the bytecode, the read position and all display, sound and input state that the
     * opcodes read or change.
     */
    private ImPlayer player;
    // maps the names of the movie's locals to their values
    private Hashtable variables;
    /**
     * Milliseconds at construction or at the last call 74; calls 79 and 136 turn the time since
     * then into ticks.
     */
    private long startTime;
    /**
     * Every zero result is pushed as this single object, so a zero is told apart from void on the
     * stack.
     */
    private Integer zero;

    // The machine stack is conceptually an array of Objects, with an integer top-of-stack pointer. 
    // Since most data is integer and stored as an unboxed int, we actually keep two stacks, 
    // one for ints and one for Objects, with null in the Object slot to indicate the int slot holds the value.
    // The '==' operator compares for identity (pointers) and '.equals()' is used for value equality tests.
    ImList stack;
    /**
     * Built the first time opcode 50 runs, and the same object is pushed each time after, so
     * changes made to it persist.
     */
    ImList cachedList;
    /**
     * Holds one slot per local named in read part 2; the constructor sizes it and jumpTo resizes
     * it when a movie loads.
     */
    ImList locals;
    /**
     * Stack index of the first slot the current handler owns; the saved base sits at frameBase - 1
     * and the parameter count at frameBase - 2.
     */
    int frameBase;
    /**
     * Appended to error reports and reset by leaveFrame to the script being returned to.
     */
    int currentScript;

    /**
     * Gives the character code that call 84 pushes; a void text gives 0.
     */
    private final int firstChar(String s) {
        if (s == null)
            return 0;
        else
            return s.charAt(0);
    }

    // Pops the text and two counts, scans the text for delimiters and
    // pushes the start and end positions of the field, then the text.
    private final void extractField(char delimiter) {
        // Args: (firstField, lastField, text)
        String text = popString();
        // Pops in this order: text, lastField, firstField. So the caller pushes firstField, then
        // lastField, then text.
        int lastField = popInt();
        // firstField and lastField count fields from 1; the loop below counts them down once for
        // each delimiter it passes.
        int firstField = popInt();

        // endPos starts at the text length, so a field that runs to the end keeps all of it.
        int lastIndex = text.length() - 1;
        char c;
        int startPos = 1;
        int endPos = lastIndex + 1;

        // Positions are 1 based. Example: "a,bb,c" with firstField 2 and lastField 2 hits commas at
        // indexes 1 and 4, giving start 3 and end 4, which is "bb".
        for (int i = 0; i <= lastIndex; i++) {
            c = text.charAt(i);
            // A space always counts as a separator, so two spaces in a row leave an empty word
            // between them; with the space delimiter, other control characters such as a tab count
            // only when a character above space follows them.
            if (c == delimiter || (c <= ' ' && delimiter == ' ' && i < lastIndex && text.charAt(i + 1) > ' ')) {
                // When firstField is 1 this test never succeeds, because the count starts below 1
                // after the first decrement, so startPos stays 1.
                if (--firstField == 1)
                    startPos = i + 2;
                // If the text has too few delimiters, endPos keeps the text length and the field
                // runs to the end.
                if (--lastField == 0) {
                    endPos = i;
                    break;
                }
            }
        }

        // The start, end and text order is the one opcodes 11 and 12 pop, text first, then end,
        // then start.
        pushInt(startPos);
        pushInt(endPos);
        push(text);
    }

    private final String substringOf(String text, int start, int end) {
        if (text == null)
            return null;
        // start is 1 based and end is the 1 based end position, which Java's exclusive
        // end already matches. Example: ("hello", 2, 4) gives substring(1, 4) = "ell".
        start--;
        // end is clamped to the text length, so ("abc", 2, 10) gives "bc".
        int sourceLen = text.length();
        if (end > sourceLen)
            end = sourceLen;
        // A start past the end of the text gives void rather than an empty string.
        if (text != null && start < sourceLen)
            return text.substring(start, end);
        return null;
    }

    /**
     * Pops two values and returns a number whose sign compares the deeper value b with the top
     * value a: positive when b is greater. Opcodes 16, 18, 21, 23, 24 and 28 turn it into =, >=,
     * >, <=, < and <>. Example: deeper 5 and top 3 give 5 - 3 = 2, so opcode 21 pushes 1.
     */
    private final int compareTop() {
        if (bothTopInts())
            return stack.ints[stack.size - 1] - stack.ints[stack.size--];

        // isNumberAt also converts numeric strings to Double in place, so the pops below read
        // "2.5" as 2.5.
        if (isNumberAt(stack.size - 2) && isNumberAt(stack.size - 1)) {
            double a = popDouble();
            double b = popDouble();
            return a == b ? 0 : b < a ? -1 : 1;
        }
        // Lists compare for equality only: a pair that does not match gives -1 whatever their
        // order.
        if (isListAt(stack.size - 2) && isListAt(stack.size - 1)) {
            return popList().matches(popList()) ? 0 : -1;
        }
        String a = popString();
        String b = popString();
        // Identity covers two voids and the same String object; a void sorts before any text.
        if (b == a)
            return 0;
        if (b == null)
            return -1;
        if (a == null)
            return 1;
        // Upper-casing both sides makes text comparison case-insensitive, so "abc" equals "ABC".
        return b.toUpperCase().compareTo(a.toUpperCase());
    }

    /**
     * Reports against the script that is running.
     */
    private final void error(String s) {
        report(s, currentScript);
    }

    /**
     * The code is appended after a space, for example "sound 3".
     */
    private final void report(String msg, int code) {
        player.showError(msg + " " + code);
    }

    // Runs the bytecode of the current script until the frame returns
    final void execute() {
        // Operand reads such as readUByte and readShortLE advance the same player.readPos as the
        // opcode fetch, so each case must read exactly its own operands.
        byte[] code = player.data[player.readPart];
        for (;;) {
            // Java bytes are signed, so opcodes 128 to 255 arrive as negative values and reach the
            // default case.
            int opcode = code[player.readPos++];

            switch (opcode) {
                case 1 : // add
                    // bothTopInts has already popped one slot, so stack.size indexes the old top
                    // and stack.size - 1 the deeper operand, which receives the result in place;
                    // zeroIfEmpty then marks a zero sum.
                    if (bothTopInts()) {
                        stack.ints[stack.size - 1] += stack.ints[stack.size];
                        zeroIfEmpty();
                    } else
                        pushDouble(popDouble() + popDouble());
                    break;

                case 2 : { // and
                        // Both operands are popped before combining, so the stack shrinks by two
                        // even when the first is false.
                        boolean a = popBool();
                        boolean b = popBool();
                        pushBool(a && b);
                        break;
                    }

                case 3 : { // jump if zero
                        // The offset counts from the start of its own two bytes, which have been
                        // read already, hence the - 2; an offset of 5 skips 3 more bytes.
                        int offset = player.readShortLE();
                        if (popInt() == 0)
                            player.skip(offset - 2);
                        break;
                    }

                case 4 : { // call a handler
                        int handlerIndex = player.readUByte();
                        int argc = player.readUByte();
                        ImList scope;
                        // stack.size - argc is the slot of the first argument; when it holds a
                        // list it is passed to dispatch as the scope.
                        if (argc != 0 && isListAt(stack.size - argc))
                            scope = (ImList) stack.objects[stack.size - argc];
                        else
                            scope = null;
                        player.dispatch(currentScript, handlerIndex, argc, scope, false);
                        break;
                    }

                case 5 : { // return with a value
                        // The return value's slot lies above everything leaveFrame clears, so it
                        // keeps its value and duplicateSlot copies it onto the caller's new top.
                        int result = --stack.size;
                        // An empty stack after unwinding means the outermost handler returned, so
                        // its return value is dropped and execute ends.
                        if (leaveFrame())
                            return;
                        duplicateSlot(result);
                        break;
                    }

                case 6 :
                case 7 : // system call
                    // Java evaluates arguments left to right, so the call number byte is read
                    // before the argument count byte.
                    executeSystemCall(player.readUByte(), player.readUByte());
                    break;

                case 8 : { // concatenate
                        // The top value is the right-hand text; if either side is void the other
                        // is pushed unchanged, and two voids give void.
                        String a = popString();
                        String text = popString();
                        if (text == null)
                            text = a;
                        else if (a != null)
                            text = text.concat(a);
                        push(text);
                        break;
                    }

                case 9 :
                    extractField(',');
                    break;

                case 10 :
                    extractField('\n');
                    break;

                case 11 : { // substring
                        // Pops in the order extractField leaves its results: text, end, start.
                        String text = popString();
                        int end = popInt();
                        push(substringOf(text, popInt(), end));
                        break;
                    }

                case 12 : { // replace a range of the text
                        // Replaces positions start to end of text, 1 based, with the deeper value.
                        // Example: text "hello", start 2, end 3, replacement "XY" gives "h" + "XY"
                        // + "lo" = "hXYlo".
                        String text = popString();
                        int end = popInt();
                        int start = popInt();
                        String result = popString();
                        // A void replacement pushes the text unchanged; a void text pushes the
                        // replacement alone.
                        if (result == null)
                            result = text;
                        else if (text != null) {
                            if (start > 0)
                                result = text.substring(0, start - 1) + result;
                            if (end < text.length())
                                result = result + text.substring(end);
                        }
                        push(result);
                        break;
                    }

                case 13 :
                    extractField(' ');
                    break;

                case 14 : // divide
                    // Int division truncates toward zero, so 7 / 2 gives 3, and an int divisor of
                    // 0 throws ArithmeticException; the double path gives infinity or NaN instead.
                    if (bothTopInts()) {
                        stack.ints[stack.size - 1] /= stack.ints[stack.size];
                        zeroIfEmpty();
                    } else {
                        // The top is the divisor, so it is popped first and the deeper value is
                        // divided by it.
                        double a = popDouble();
                        pushDouble(popDouble() / a);
                    }
                    break;

                case 15 : // duplicate top
                    duplicateSlot(stack.size - 1);
                    break;

                case 16 :
                    pushBool(compareTop() == 0);
                    break;

                case 18 :
                    pushBool(compareTop() >= 0);
                    break;

                case 19 : { // go to a frame, label or movie
                        String movie = popString();
                        String label;
                        int frame;
                        // topIsInt decides between a frame number and a label; a void movie name
                        // makes jumpTo stay in the current movie.
                        if (topIsInt()) {
                            frame = popInt();
                            label = null;
                        } else {
                            frame = 0;
                            label = popString();
                        }

                        // jumpTo only records the target in player.gotoFrame; the script keeps
                        // running unless the check below stops it.
                        jumpTo(frame, label, movie);
                        // A jump that stopped playback, or that loaded another movie and so
                        // discarded the stack, ends the script at once.
                        if (!player.running || stack.size == 0)
                            return;
                        break;
                    }

                case 20 : // jump
                    // Uses the same offset rule as opcode 3, without a condition.
                    player.skip(player.readShortLE() - 2);
                    break;

                case 21 :
                    pushBool(compareTop() > 0);
                    break;

                case 23 :
                    pushBool(compareTop() <= 0);
                    break;

                case 24 :
                    pushBool(compareTop() < 0);
                    break;

                case 25 : // modulo
                    // The remainder takes the sign of the deeper value, so -7 mod 3 gives -1.
                    if (bothTopInts()) {
                        stack.ints[stack.size - 1] %= stack.ints[stack.size];
                        zeroIfEmpty();
                    } else {
                        double a = popDouble();
                        pushDouble(popDouble() % a);
                    }
                    break;

                case 26 : // multiply
                    // Int products wrap around on overflow, as Java int arithmetic does; any
                    // non-int operand sends both down the double path.
                    if (bothTopInts()) {
                        stack.ints[stack.size - 1] *= stack.ints[stack.size];
                        zeroIfEmpty();
                    } else
                        pushDouble(popDouble() * popDouble());
                    break;

                case 27 : // negate
                    // topIsInt converts an Integer or integer text on top to the int track first,
                    // so it can be negated in place.
                    if (topIsInt()) {
                        stack.ints[stack.size - 1] = -stack.ints[stack.size - 1];
                        zeroIfEmpty();
                    } else
                        pushDouble(-popDouble());
                    break;

                case 28 :
                    pushBool(compareTop() != 0);
                    break;

                case 29 : // list
                    // The item count comes from a one-byte operand, so at most 255 items.
                    buildList(player.readUByte());
                    break;

                case 30 : { // property list
                        int count = player.readUByte();
                        // Pairs are pushed key first and value second, so each step pops the
                        // value, then its key, filling from the last entry back so the list keeps
                        // source order.
                        ImList list = new ImList(0, new int[count]);
                        while (count != 0) {
                            count--;
                            list.setObject(count, pop());
                            list.keys[count] = popInt();
                        }
                        push(list);
                        break;
                    }

                case 31 : { // new object from a member
                        // A member whose type is 10 carries a key table that ends with a two-byte
                        // count; its keys become the keys of a new list tagged with the negated
                        // slot.
                        int slot = popSlot();
                        int memberSlot = slot + 7;
                        if (player.getType(memberSlot) == 10) {
                            player.pushRead(memberSlot);
                            // The count sits in the last two bytes of the part, and the keys
                            // precede it.
                            player.seek(player.getReadLength() - 2);
                            int count = player.readUShort();
                            ImList list = new ImList(-slot, new int[count]);
                            while (count-- != 0) {
                                // readUShort advances 2 bytes, so stepping back 4 lands on the
                                // previous key; keys are read last to first.
                                player.skip(-4);
                                list.keys[count] = player.readUShort();
                            }
                            // Restores the read position saved by pushRead above, so execute
                            // resumes at its own bytecode.
                            player.popRead();
                            push(list);
                            break;
                        }
                        // A member of any other type is reported and nothing is pushed.
                        error("new");
                        break;
                    }

                case 33 : // not
                    pushBool(!popBool());
                    break;

                case 34 : { // or
                        boolean a = popBool();
                        boolean b = popBool();
                        pushBool(a || b);
                        break;
                    }

                case 35 : { // push a property reference
                        // The property number is on top with the object below it; values that are
                        // not lists skip the lookup and count as not found.
                        int property = popInt();
                        Object theValue = pop();
                        ImList list = null;
                        int index = -1;
                        if (theValue instanceof ImList) {
                            list = (ImList) theValue;
                            index = list.indexOfKey(property);

                            // Walks the chain of lists held under key 37 until one holds the
                            // property or the chain ends with void.
                            while (index == -1) {
                                // look the property up in the parent object
                                list = (ImList) list.valueForKey(37);
                                if (list == null)
                                    break;
                                index = list.indexOfKey(property);
                            }
                        }

                        // A miss pushes -1; only property 31 misses silently.
                        if (index == -1) {
                            if (property != 31)
                                report("Unknown property", property);
                            stack.appendInt(-1);
                            break;
                        }
                        // Copies the entry from the list that held the key, which may be an
                        // ancestor of the list popped.
                        stack.appendFrom(list, index);
                        break;
                    }

                case 36 : { // putProp (property, value)
                        boolean changedFields;
                        Object value;
                        int property;
                        ImList list;
                        // Stack order is list, property, value with the value on top; an int value
                        // stays on the int track through setIntForKey.
                        if (topIsInt()) {
                            value = null;
                            int intValue = popInt();
                            property = popInt();
                            list = popList();
                            changedFields = list.setIntForKey(property, intValue);
                        } else {
                            value = pop();
                            property = popInt();
                            list = popList();
                            changedFields = list.setObjectForKey(property, value);
                        }

                        // The follow-up below runs only when the set call reports that the list
                        // changed.
                        if (changedFields)
                            switch (list.tag) {
                                // For lists tagged 13, properties 26 and 33 are handed to the
                                // player for the member numbered by key 31 and then cleared from
                                // the list.
                                case 13 :
                                    switch (property) {
                                        case 26 : {
                                                String name = (String) list.valueForKey(26);
                                                // setResource passes over a name that its member
                                                // holds already, so the slot is cleared first.
                                                list.setObjectForKey(26, null);
                                                player.setResource(list.intForKey(31), name);
                                                break;
                                            }
                                        case 33 : {
                                                // The stored value is turned into text before
                                                // setItemText receives it.
                                                Object handle = list.valueForKey(33);
                                                list.setObjectForKey(33, null);
                                                player.setItemText(list.intForKey(31), toText(handle));
                                                break;
                                            }
                                    }
                                    break;
                                // For lists tagged 24 the value is also mirrored into the int slot
                                // numbered by the property, except for properties 10, 18 and 13,
                                // and bit property of ints[24] records that it was set. Example:
                                // property 8 sets bit 8, which is 256, and also sets ints[20] to 1
                                // with bit 20.
                                case 24 :
                                    if (value != null && property != 10 && property != 18 && property != 13)
                                        list.setInt(property, toInt(value));
                                    /* cache the prop set */
                                    list.ints[24] |= 1 << property;
                                    switch (property) {
                                        case 8 :
                                        case 22 :
                                            list.ints[20] = 1;
                                            list.ints[24] |= 1 << 20;
                                            break;
                                        // Property 13 expects a list value and keeps that list's
                                        // key 31 in ints[14].
                                        case 13 :
                                            list.ints[14] = ((ImList) value).intForKey(31);
                                            list.ints[24] |= 1 << 14;
                                            break;
                                    }
                                    break;
                            }
                        break;
                    }

                case 37 : // void
                    push(null);
                    break;

                case 38 : // inline string
                    push(player.readString(player.readUByte()));
                    break;

                case 40 : // inline int
                    pushInt(player.readUByte());
                    break;

                case 41 : // set field text
                    // popSlot runs before popString, so the slot is on top and the text below it.
                    player.setItemText(popSlot(), popString());
                    break;

                case 42 : { // replace a range of the field text
                        // Stack order is text, start, end, slot from deepest to top; start is a 0
                        // based index and end an exclusive one. Example: field "abcde", start 1,
                        // end 0 becomes end 2, and the result is "a" + text + "cde".
                        int slot = popSlot();
                        int end = popInt();
                        int start = popInt();
                        if (end == 0)
                            end = start + 1;
                        String sub = popString();
                        String src = player.loadText(slot + 7);
                        player.setItemText(slot, src.substring(0, start) + sub + src.substring(end));
                        break;
                    }

                case 43 : { // take the first item of a list held in the frame
                        // The frame slot holds a list used as a queue: each run removes its first
                        // item and pushes it with 1 on top, or pushes only 0 once the list is
                        // empty.
                        int offset = player.readUByte();
                        ImList block = (ImList) valueAt(frameBase + offset);
                        if (block.size == 0) {
                            pushInt(0);
                            break;
                        }
                        push(block.valueAt(0));
                        block.removeAt(0);
                        pushInt(1);
                        break;
                    }

                case 44 : // return
                    if (leaveFrame())
                        return;
                    break;

                case 45 : // subtract
                    if (bothTopInts()) {
                        stack.ints[stack.size - 1] -= stack.ints[stack.size];
                        zeroIfEmpty();
                    } else {
                        double a = popDouble();
                        pushDouble(popDouble() - a);
                    }
                    break;

                case 46 : // move the top below the next two
                    // The slot just above the top serves as scratch. With x, y, z from deepest to
                    // top, the four copies leave y, z, x: x goes to scratch, y moves down, z moves
                    // down, and x lands on top.
                    copySlot(stack.size, stack.size - 3);
                    copySlot(stack.size - 3, stack.size - 2);
                    copySlot(stack.size - 2, stack.size - 1);
                    copySlot(stack.size - 1, stack.size);
                    break;

                case 47 : { // push a member
                        // popSlot clamps to the range of player.lists, but the + 7 can still run
                        // past its end, which pushes void.
                        int memberIndex = popSlot();
                        ImList member;
                        try {
                            member = player.lists[memberIndex + 7];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            member = null;
                        }
                        push(member);
                        break;
                    }

                case 48 : { // push a sound
                        // The channel number on the stack is 1 based; popSoundIndex turns it into
                        // 0 or 1.
                        int soundIndex = popSoundIndex();
                        push(player.audioStates[soundIndex]);
                        break;
                    }

                case 49 : // push a sprite
                    push(player.getEntry(popInt()));
                    break;

                case 50 :
                    // Created with tag 76 on first use, then the same list is pushed every time.
                    if (cachedList == null) {
                        cachedList = new ImList(76, null, 8);
                    }
                    push(cachedList);
                    break;

                case 51 : // push a frame value
                    // The operand counts from the first parameter; frameIndex turns it into a
                    // stack index.
                    duplicateSlot(frameIndex(player.readUByte()));
                    break;

                case 52 : // store a frame value
                    // Pops the top into a parameter slot; the pre-decrement makes stack.size the
                    // source index.
                    copySlot(frameIndex(player.readUByte()), --stack.size);
                    break;

                case 53 : { // push a local
                        int index = player.readUByte();
                        stack.appendFrom(locals, index);
                        break;
                    }

                case 54 : { // store a local
                        int index = player.readUByte();
                        // Pops the top into the local numbered by the operand, both tracks copied
                        // by locals.copyFrom.
                        locals.copyFrom(index, stack, --stack.size);
                        break;
                    }

                case 55 : // push a frame slot
                    // These slots start at frameBase, above the saved base and the parameter
                    // count.
                    duplicateSlot(frameBase + player.readUByte());
                    break;

                case 56 : // store a frame slot
                    copySlot(frameBase + player.readUByte(), --stack.size);
                    // Clears the vacated top so no old value or reference is left there.
                    stack.ints[stack.size] = 0;
                    stack.objects[stack.size] = null;
                    break;

                case 58 :
                    push(zero);
                    break;

                default :
                    // Masking restores the unsigned value: a byte read as -64 becomes 192.
                    if (opcode < 0)
                        opcode &= 0xff;
                    // higher opcodes push a small constant
                    if (opcode > 58) {
                        // Example: opcode 60 pushes 2 and opcode 192 pushes 134. Opcodes up to 58
                        // with no case of their own, such as 0, 17 or 22, are reported instead.
                        pushInt(opcode - 58);
                        break;
                    }
                    report("opcode", opcode);
                    break;
            }
        }
    }

    // Returns the index of the value in the list, or -1
    private int indexOfValue(ImList list, Object value) {
        // An Integer is looked for on the int track only, so the text "3" never finds an int entry
        // 3, and 3 never finds the text "3".
        if (value instanceof Integer) {
            int intVal = toInt(value);
            for (int i = 0; i < list.size; i++)
                if (list.ints[i] == intVal)
                    return i;
            return -1;
        }

        // Any other value is compared with equals against the object track.
        for (int i = 0; i < list.size; i++) {
            // void matches a void entry
            if (value == null ? list.valueAt(i) == null : value.equals(list.objects[i]))
                return i;
        }
        return -1;
    }

    // will store the locals by name and return the java hashtable
    final Hashtable saveVariables() {
        // Read part 2 starts with the count of locals; entry i of the table that follows begins at
        // 4 + 8 * i and its first int is the offset of the local's name.
        player.pushRead(2);
        if (player.getReadLength() == 0)
            return null;
        // With an empty part the method returns before reading and leaves the variables table as
        // it was.
        int localCount = player.readIntLE();
        for (int i = 0; i < localCount; i++) {
            player.seek(4 + i * 8);
            int delta = player.readIntLE();
            player.skip(4);
            // A name ends where the next entry's name begins, so its length is the next offset
            // minus this one.
            int len = player.readIntLE() - delta;
            // Get name of local at offset delta
            player.seek(delta);
            String key = player.readString(len);
            // locals is indexed in the same order as the name table.
            Object value = locals.valueAt(i);
            if (value == null) {
                variables.remove(key);
                continue;
            }

            // A void local is removed instead of stored, so it reads back as void in a movie that
            // has the same name.
            variables.put(key, value);
        }
        player.popRead();
        // The shared table itself is returned and stays filled for jumpTo to read after a load.
        return variables;
    }

    /**
     * Loads the named movie if one is given, carrying the locals over by name, then records the
     * target frame, which the player acts on later.
     */
    final void jumpTo(int frame, String label, String movie) {

        // a jump is already pending
        if (player.gotoFrame != 0)
            return;

        // The first jump in a frame wins; later ones return at the check above until gotoFrame is
        // reset to 0.
        if (movie != null) {
            saveVariables();

            String movieName = movie;
            // strip a trailing ".dir" extension
            int extensionStart = movieName.length() - 4;
            // Matches ".dir" in any case, so "intro.DIR" loads "intro"; a name of four characters
            // or fewer is kept whole.
            if (extensionStart > 0 && movieName.substring(extensionStart).toLowerCase().equalsIgnoreCase(".dir"))
                movieName = movieName.substring(0, extensionStart);

            // If the load fails, nothing changes: no frame is recorded and the stack is kept.
            if (!player.load(player.base, player.resolveUrl(movieName)))
                return;

            // and restore the locals by name in the new movie
            stack.size = 0;
            player.pushRead(2);
            int localCount = player.readIntLE();
            // Each local of the new movie takes the value saved under its name; Hashtable.get
            // gives null for a name not saved, so that local becomes void.
            locals.setSize(localCount);
            for (int i = 0; i < localCount; i++) {
                player.seek(4 + i * 8);
                int delta = player.readIntLE();
                player.skip(4);
                int len = player.readIntLE() - delta;
                // Get name of local at offset delta
                player.seek(delta);
                String key = player.readString(len);
                Object value = variables.get(key);
                locals.setObject(i, value);
            }
            player.popRead();
        }

        if (label != null) {
            frame = player.findLabel(label);
            // An unknown label leaves frame 0, which means no jump pending.
            if (frame == 0)
                error("label not found " + label);
        }
        // With no label and no movie a frame of 0 also leaves no jump pending.
        player.gotoFrame = frame;
    }

    // coerce to int
    private int toInt(Object value) {
        // The cast truncates toward zero, so 2.7 gives 2 here, while popInt rounds a Double to 3.
        return (int) toDouble(value);
    }

    private boolean bothTopInts() {
        // Both top slots are converted to the int track in place; on success one slot is popped,
        // leaving the deeper operand at stack.size - 1 and the old top at stack.size for an
        // in-place operation.
        if (toIntAt(stack.size - 1) && toIntAt(stack.size - 2)) {
            stack.size--;
            return true;
        }
        return false;
    }

    // tells whether the slot holds a number; numeric strings are converted to Double
    private boolean isNumberAt(int index) {
        // A null object means the value is on the int track.
        Object obj = stack.objects[index];
        if (obj == null)
            // the value is in the int slot
            return true;
        if (obj instanceof Double)
            return true;
        if (obj instanceof Integer)
            return true;
        if (obj instanceof String) {
            try {
                // Storing the parsed Double means the later pop does not have to parse the text
                // again.
                Double valueDouble = Double.valueOf((String) obj);
                stack.objects[index] = valueDouble;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // coerce stack ptr to a real int
    private boolean toIntAt(int i) {
        // Only the int track, Integer and whole-number text convert; a Double or text such as
        // "2.5" returns false and sends the caller down its double path.
        Object obj = stack.objects[i];

        if (obj == null)
            // int already
            return true;

        if (obj instanceof Integer) {
            stack.ints[i] = ((Integer) obj).intValue();
            stack.objects[i] = null;
            return true;
        }

        if (obj instanceof String) {
            try {
                stack.ints[i] = Integer.parseInt((String) obj);
                stack.objects[i] = null;
                return true;
            } catch (NumberFormatException e) {
            }
        }
        return false;
    }

    private boolean topIsInt() {
        return toIntAt(stack.size - 1);
    }

    private boolean isListAt(int i) {
        return stack.objects[i] instanceof ImList;
    }

    // Pop n items off the stack and build them into a list
    private final void buildList(int n) {
        // Items are popped last first and stored from index n - 1 down, so list order matches push
        // order; tag 109 is one of the tags call 110 accepts.
        ImList list = new ImList(109, null, n);
        while (n-- != 0)
            list.setObject(n, pop());
        push(list);
    }

    /**
     * Void and the empty string give 0; text that is not a number throws NumberFormatException,
     * and a list throws ClassCastException.
     */
    private static double toDouble(Object value) {
        if (value == null)
            return 0;
        if (value instanceof String) {
            String temp = (String) value;
            if (temp.length() == 0)
                return 0;
            return Double.valueOf(temp);
        }

        if (value instanceof Integer)
            return ((Integer) value).intValue();
        return ((Double) value).doubleValue();
    }

    private static String charString(int value) {
        // The int is cut to a 16-bit char, so call 119 with 65 gives "A".
        return new Character((char) value).toString();
    }

    private final Object valueAtFrame(int index) {
        return valueAt(frameIndex(index));
    }

    private final int paramCount() {
        // The parameter count sits two slots below the frame base.
        return stack.ints[frameBase - 1 - 1];
    }

    private final int frameIndex(int offset) {
        // Parameters occupy the paramCount slots just below the count. Example: frameBase 10 with
        // 2 parameters puts them at 6 and 7, the count at 8 and the saved base at 9, and offset 1
        // gives 10 - 2 - 2 + 1 = 7.
        return frameBase - 1 - 1 - paramCount() + offset;
    }

    // Remove value from stack
    final Object pop() {
        // valueAt boxes a nonzero int, so the caller always gets an Object, with void for a zero
        // int slot.
        Object value = valueAt(--stack.size);
        // for unreferenced boxed value to be garbage collected
        stack.objects[stack.size] = null;
        return value;
    }

    private final int popSlot() {
        int num;

        // A number is used as the slot; text is looked up by name with findIndex.
        if (topIsInt())
            num = popInt();
        else {
            String symbolName = popString();
            // The lookup result goes through the same range check as a number, so an unknown name
            // can end as slot 0.
            num = player.findIndex(4, symbolName);
        }

        // out of range falls back on 0
        if (num < 0 || num >= player.lists.length)
            num = 0;
        return num;
    }

    private final int popSoundIndex() {
        // Channel numbers 1 and 2 map to 0 and 1; anything else, such as 3, reports "sound 3" and
        // uses 0.
        int index = popInt() - 1;

        if (index < 0 || index >= 2) {
            report("sound", index + 1);
            index = 0;
        }
        return index;
    }

    private final int popInt() {
        // Doubles round half up, so 2.5 gives 3; numeric text is parsed as an int and other text
        // throws NumberFormatException.
        Object o = stack.objects[--stack.size];
        if (o == null)
            return stack.ints[stack.size];
        else if (o instanceof Double)
            return (int) Math.round(((Double) o).doubleValue());
        else if (o instanceof Integer)
            return ((Integer) o).intValue();
        else if (o instanceof String)
            return Integer.parseInt((String) o);
        // A list or other object is reported and read as 0.
        error("Expected integer");
        return 0;
    }

    private final boolean popBool() {
        // Zero on the int track, a zero Integer and 0.0 are false.
        Object o = stack.objects[--stack.size];
        if (o == null)
            return stack.ints[stack.size] != 0;
        else if (o instanceof Integer)
            return ((Integer) o).intValue() != 0;
        else if (o instanceof Double)
            return ((Double) o).doubleValue() != 0.0;
        // Text, lists and any other object count as true.
        return true;
    }

    private final double popDouble() {
        // Void reads as 0; text is parsed with Double.valueOf and throws NumberFormatException if
        // it is not a number.
        Object value = pop();
        if (value == null)
            return 0;
        if (value instanceof Double)
            return (Double) value;
        if (value instanceof Integer)
            return ((Integer) value).doubleValue();
        if (value instanceof String)
            return Double.valueOf((String) value);

        error("Expected number");
        return 0;
    }

    private final ImList popList() {
        Object value = pop();
        if (value instanceof ImList)
            return (ImList) value;
        error("Expected list or object");
        // Callers still get a list to work on, but changes to this empty one are lost.
        return new ImList();
    }

    private final String popString() {
        // toText gives null for void, so callers of popString must allow a null text.
        return toText(pop());
    }

    final void push(Object value) {
        // Every object, including void, goes on the object track.
        stack.appendObject(value);
    }

    private final void pushBool(boolean val) {
        // True is the int 1 and false the shared zero, so both read back as numbers, never as
        // void.
        if (val)
            pushInt(1);
        else
            push(zero);
    }

    // avoid boxing int
    final void pushInt(int val) {
        // An int 0 left on the int track would read back as void through valueAt, so zero always
        // goes on as the shared object.
        if (val == 0)
            stack.appendObject(zero);
        else
            stack.appendInt(val);
    }

    // zero is pushed as the shared Integer
    private final void pushDouble(double val) {
        // A zero double also becomes the shared zero Integer, so 0.0 reads back as the text "0".
        if (val == 0)
            push(zero);
        else
            push(new Double(val));
    }

    private final void copySlot(int to, int from) {
        // Both tracks move together, so a slot keeps its kind.
        stack.ints[to] = stack.ints[from];
        stack.objects[to] = stack.objects[from];
    }

    // boxes an int slot when needed
    private final Object valueAt(int slot) {
        Object obj = stack.objects[slot];
        // An int slot holding 0 with no object is void, which is why zero is kept as the shared
        // object.
        if (obj == null && stack.ints[slot] != 0)
            obj = new Integer(stack.ints[slot]);
        return obj;
    }

    private final void duplicateSlot(int slot) {
        int top = stack.size;
        // setSize adds the new top slot before the copy fills it.
        stack.setSize(top + 1);
        copySlot(top, slot);
    }

    // Pop n values and print them in order, separated by spaces
    private final void printArgs(int n) {
        // Recursing before printing puts the deepest argument first. Example: "a" and then "b"
        // pushed prints "a b ".
        if (n != 0) {
            String text = popString();
            printArgs(n - 1);
            System.out.print(text);
            System.out.print(' ');
        }
    }

    private final boolean leaveFrame() {
        // Returns to the caller's read position before the frame is taken down.
        player.popRead();
        // Shrink to frame base
        while (stack.size > frameBase) {
            stack.size--;
            stack.objects[stack.size] = null;
        }
        // The caller's script number is derived from the resource now being read.
        currentScript = player.readRes - 7;
        // pop base of frame
        frameBase = popInt();
        // number of parameters
        int n = popInt();
        // Remove parameters
        while (n-- != 0) {
            stack.size--;
            stack.objects[stack.size] = null;
        }
        // The stack is empty only after the outermost handler returns.
        return stack.size == 0;
    }

    private final void sortList(ImList aList) {

        // Bubble sort: passes repeat until one makes no swap.
        boolean swapped = true;
        int last = aList.size - 1;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < last; i++) {
                Object a = aList.valueAt(i);
                Object b = aList.valueAt(i + 1);
                // Each pair is pushed for compareTop, which pops both again, so the stack ends
                // each step as it was.
                push(a);
                push(b);
                // Swaps when the earlier item compares greater, giving ascending order with
                // case-insensitive text and void first.
                if (compareTop() > 0) {
                    swapped = true;
                    aList.setObject(i, b);
                    aList.setObject(i + 1, a);
                }
            }
        }
        // Tag 71 marks the list as sorted, so call 49 keeps it sorted after each add.
        aList.tag = 71;
    }

    // Converts a value to its text form
    final String toText(Object value) {
        // Void has no text form; callers treat null as an empty or missing text.
        if (value == null)
            return null;

        if (value instanceof Integer) {
            if (value == zero)
                return "0";
            else
                return value.toString();
        }
        if (value instanceof String)
            return (String) value;

        if (value instanceof Double)
            return value.toString();

        // Writes a list in the form parseValue reads back: "[1, "a", void]", with "key:" before
        // each item that has a key and nested lists written the same way.
        if (value instanceof ImList) {
            ImList list = (ImList) value;
            StringBuffer b = new StringBuffer();
            b.append('[');
            for (int i = 0; i < list.size; i++) {
                if (i != 0)
                    b.append(", ");
                // Items past the end of the keys array are written without a key.
                if (list.keys != null && i < list.keys.length) {
                    b.append(list.keys[i]);
                    b.append(':');
                }
                Object elementValue = list.valueAt(i);
                if (elementValue == null)
                    b.append("void");
                else if (elementValue instanceof String) {
                    b.append('"');
                    b.append((String) elementValue);
                    b.append('"');
                } else
                    b.append(toText(elementValue));
            }
            b.append(']');
            return b.toString();
        }
        return value.toString();
    }

    final void executeSystemCall(int call, int n) {
        // n is the argument count from the bytecode; most calls ignore it and pop a fixed number
        // of values.
        switch (call) {
            case 18 : { // rect
                ImList rect = player.newRect();
                // Four ints are stored from slot 3 down to 0, so slot 0 gets the first argument.
                if (n == 4) {
                    for (int i = 3; i >= 0; i--)
                        rect.ints[i] = popInt();
                } else if (n == 2) {
                    // With two lists, the second, bottomRight, is on top; slots 0 and 1 of each
                    // give the corners.
                    ImList bottomRight = popList();
                    rect.ints[2] = bottomRight.ints[0];
                    rect.ints[3] = bottomRight.ints[1];
                    ImList topLeft = popList();
                    rect.ints[0] = topLeft.ints[0];
                    rect.ints[1] = topLeft.ints[1];
                } else
                    error("rect");
                // The rect is pushed even after a wrong argument count, with whatever newRect put
                // in it.
                push(rect);
                break;
            }

            case 33 : // field text
                // The + 7 matches the offset opcodes 31, 42 and 47 apply to a slot.
                push(player.loadText(popSlot() + 7));
                break;

            case 49 : { // add
                Object value = pop();
                ImList list = popList();
                list.appendObject(value);
                // A list sorted by call 71 stays sorted after each add.
                if (list.tag == 71)
                    sortList(list);
                break;
            }

            case 50 : { // addAt
                Object value = pop();
                // Positions are 1 based, so 1 inserts before the first item.
                int num = popInt();
                popList().insertAt(num - 1, value);
                break;
            }

            case 51 : // put
                // Shows the text through the player's error display.
                player.showError(popString());
                break;

            case 52 : { // append
                Object value = pop();
                popList().appendObject(value);
                break;
            }

            case 53 : // clear the locals
                variables.clear();
                // Clears the saved names as well as the current locals, so a later movie load
                // starts them all as void.
                for (int i = 0; i < locals.size; i++)
                    locals.setObject(i, null);
                break;

            case 54 :
                player.paused = false;
                break;

            case 55 :
                pop();
                break;

            case 56 :
            case 60 :
                break;

            case 57 : {
                String procedure = popString();
                // The deeper of the two texts is the first argument to showDocument.
                player.showDocument(popString(), procedure);
                break;
            }

            case 58 :
                // Drops its argument, then reports the call number.
                popInt();
                report("syscall", call);
                break;

            case 59 : { // deleteAt
                // Positions are 1 based, so 1 removes the first item.
                int num = popInt();
                popList().removeAt(num - 1);
                break;
            }

            case 61 :
                player.paused = true;
                break;

            case 62 :
                printArgs(n);
                System.out.println();
                break;

            case 63 : { // play or stop a sound
                Object value = pop();
                int channel;
                int slot;
                // With void on top, the value under it is the member and the channel is 0;
                // otherwise the top value is pushed back and read as the member, with the 1 based
                // channel number under it.
                if (value == null) {
                    channel = 0;
                    slot = popSlot();
                } else {
                    push(value);
                    slot = popSlot();
                    channel = popSoundIndex();
                }
                // Slot 0, which includes any slot popSlot found out of range, stops the channel
                // instead of playing.
                if (slot != 0) {
                    player.queueSound(channel, slot + 7, false);
                    player.startQueued();
                    break;
                }
                player.stopAudio(channel);
                break;
            }

            case 64 : { // set volume
                int volume = popInt();
                // Stack order is sprite number, then volume on top; the volume goes into field 16
                // of that sprite's entry.
                player.setEntryField(popInt(), 16, volume);
                break;
            }

            case 67 : { // set a property, adding it if missing
                Object value = pop();
                int num = popInt();
                ImList list = popList();
                // Sets the value for the key in place, or adds a new keyed entry when the key is
                // missing.
                int pos = list.indexOfKey(num);
                if (pos == -1) {
                    list.addObjectEntry(num, value);
                    break;
                }
                list.setObject(pos, value);
                break;
            }

            case 68 : { // setAt
                Object value = pop();
                // Positions are 1 based; a position past the end pads the list with void entries
                // first, so setAt 5 on a two-item list leaves items 3 and 4 void.
                int pos = popInt() - 1;
                ImList list = popList();
                while (pos >= list.size)
                    // expand to pos
                    list.appendObject(null);
                list.setObject(pos, value);
                break;
            }

            case 70 :
                // Pops its two arguments and does nothing else.
                popInt();
                popSoundIndex();
                break;

            case 71 : // sort
                sortList(popList());
                break;

            case 72 : {
                popInt();
                // The top value is popped and ignored; the channel number under it is stopped.
                player.stopAudio(popSoundIndex());
                break;
            }

            case 73 : {
                player.stopAudio(popSoundIndex());
                break;
            }

            case 74 : // start the timer
                // Later ticks are counted from here.
                startTime = System.currentTimeMillis();
                break;

            case 75 :
                player.updateScreen();
                break;

            case 76 :
            case 80 :
            case 92 :
                // Calls 76, 80 and 92 push 0 and then fall through to the report below; the
                // default case breaks, so case 78 is reached only by its own number.
                pushInt(0);
                // falls through
            default :
                report("undefined handler", call);
                break;

            case 78 :
                pushInt(0);
                break;

            case 79 :
            case 136 : // timer in ticks
                // Sixty ticks per second: 1500 ms gives 1500 * 60 / 1000 = 90.
                pushInt((int) ((System.currentTimeMillis() - startTime) * 60 / 1000));
                break;

            case 81 : { // abs
                int top = stack.size - 1;
                // An int stays on the int track; anything else goes through the double path.
                if (toIntAt(top)) {
                    // keep it an int
                    if (stack.ints[top] < 0)
                        stack.ints[top] = -stack.ints[top];
                    zeroIfEmpty();
                    break;
                }
                // Only reached when the top is not an int.
                double num = popDouble();
                if (num < 0)
                    num = -num;
                pushDouble(num);
                break;
            }

            case 82 : // atan
                pushDouble(Math.atan(popDouble()));
                break;

            case 83 : { // chars (text, start, end)
                // Stack order is text, start, end with end on top, the reverse of what opcode 11
                // pops.
                int endPos = popInt();
                int startPos = popInt();
                push(substringOf(popString(), startPos, endPos));
                break;
            }

            case 84 : // charToNum
                // Pushes the code of the first character, or 0 for void.
                pushInt(firstChar(popString()));
                break;

            case 85 :
                pushInt(player.activeIndex);
                break;

            case 86 :
            case 87 :
                // Calls 86 and 87 both test the control key.
                pushBool((player.modifiers & Event.CTRL_MASK) != 0);
                break;

            case 88 : // cos
                pushDouble(Math.cos(popDouble()));
                break;

            case 89 : // count
                // A value that is not a list is reported and counts as 0.
                pushInt(popList().size);
                break;

            case 90 :
                pushInt(player.eventSource);
                break;

            case 91 : // date
                push(new Date().toString());
                break;

            case 93 : // value
                // Call 93 and call 137 do the same.
                push(parseValue(popString()));
                break;

            case 94 : { // applet parameter
                String prefValue;
                try {
                    // Any failure from the player, exceptions and errors alike, pushes void
                    // instead.
                    prefValue = player.getParameter(popString());
                } catch (Throwable e) {
                    prefValue = null;
                }
                push(prefValue);
                break;
            }

            case 95 : // float
                pushDouble(popDouble());
                break;

            case 96 : { // the frame
                // A pending jump target is reported ahead of the frame being shown.
                int num = player.gotoFrame;
                if (num == 0)
                    num = player.position;
                pushInt(num);
                break;
            }

            case 97 : { // getProp
                int index = popInt();
                ImList list = popList();
                // A list without keys is indexed by 0 based position here, unlike getAt, which
                // counts from 1.
                if (list.keys == null) {
                    push(list.valueAt(index));
                    break;
                }
                push(list.valueForKey(index));
                break;
            }

            case 98 : { // getAt
                // Positions are 1 based; out of range reports the 0 based index and pushes void.
                int index = popInt() - 1;
                ImList list = popList();
                if (index >= 0 && index < list.size) {
                    push(list.valueAt(index));
                    break;
                }
                report("getAt out of range", index);
                push(null);
                break;
            }

            case 99 :
            case 100 : { // find a value
                Object value = pop();
                ImList list = popList();
                // indexOfValue gives -1 on a miss.
                int i = indexOfValue(list, value);
                // Call 100 pushes the 1 based position, so a miss gives 0; call 99 pushes the key
                // at that position, and 0 on a miss too.
                if (call == 99 && list.keys != null && i != -1)
                    i = list.keys[i];
                else
                    // positions are 1 based
                    i++;
                pushInt(i);
                break;
            }

            case 102 : { // inside
                // The rect is on top with the point under it; slots 0 and 1 of the point are its
                // coordinates.
                ImList rect = popList();
                ImList point = popList();
                pushBool(player.containsPoint(rect, point.ints[0], point.ints[1]));
                break;
            }

            case 103 : // integer
                // Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
                pushInt((int) Math.round(popDouble()));
                break;

            case 104 : { // intersect
                ImList dstRect = player.newRect();
                // When the rects do not overlap, the result is set to 0, 0, 0, 0.
                if (!player.intersect(dstRect, popList(), popList()))
                    player.setRect(dstRect, 0, 0, 0, 0);
                push(dstRect);
                break;
            }

            case 105 :
            case 107 :
                // Calls 105 and 107 push the last key as a one-character text; call 106 pushes its
                // code.
                push(charString(player.lastKey));
                break;

            case 106 :
                pushInt(player.lastKey);
                break;

            case 108 : { // length
                String text = popString();
                int len;
                // Void has length 0.
                if (text == null)
                    len = 0;
                else
                    len = text.length();
                pushInt(len);
                break;
            }

            case 109 : // list
                buildList(n);
                break;

            case 110 : { // listP
                Object value = pop();
                int tag;
                // Values that are not lists count as tag 0.
                if (value instanceof ImList)
                    tag = ((ImList) value).tag;
                else
                    tag = 0;
                // Lists from opcode 29 and call 109, sorted lists and points pass; a property list
                // from opcode 30 carries tag 0 and does not.
                pushBool(tag == 109 || tag == 71 || tag == 18 || tag == 125);
                break;
            }

            case 111 :
                pushInt(0);
                break;

            case 112 : { // marker
                int frame;
                // Text is looked up as a label; a number goes to player.labelFrame.
                if (stack.objects[stack.size - 1] instanceof String)
                    frame = player.findLabel(popString());
                else
                    frame = player.labelFrame(popInt());
                pushInt(frame);
                break;
            }

            case 113 : // max (a, b)
                // Only the two-argument form is handled; any other count is reported and nothing
                // is pushed.
                if (n != 2) {
                    error("max");
                    break;
                }
                // With two ints the larger is kept in the deeper slot in place.
                if (bothTopInts()) {
                    if (stack.ints[stack.size - 1] < stack.ints[stack.size])
                        stack.ints[stack.size - 1] = stack.ints[stack.size];
                    zeroIfEmpty();
                    break;
                }
                // Mixed or non-int arguments compare as doubles, and a zero result becomes the
                // shared zero.
                pushDouble(Math.max(popDouble(), popDouble()));
                break;

            case 115 : {
                int busy;
                // Pushes 1 while the click state is nonzero and the mouse has not been released.
                if (player.clickState != 0 && !player.mouseReleased)
                    busy = 1;
                else
                    busy = 0;
                pushInt(busy);
                break;
            }

            case 116 :
                pushInt(player.mouseX);
                break;

            case 117 : {
                // A hit sprite is replaced by field 14 of its entry; a miss pushes -1.
                int sprite = player.hitTest(player.mouseX, player.mouseY, 0);
                if (sprite != -1)
                    sprite = player.getEntryField(sprite, 14);
                pushInt(sprite);
                break;
            }

            case 118 :
                pushInt(player.mouseY);
                break;

            case 119 : // numToChar
                // A code above 65535 is cut to 16 bits by charString.
                push(charString(popInt()));
                break;

            case 121 :
                pushBool((player.modifiers & Event.ALT_MASK) != 0);
                break;

            case 122 : // parameter of the current frame
                // Parameters are numbered from 1 on the stack; valueAtFrame counts from 0.
                push(valueAtFrame(popInt() - 1));
                break;

            case 123 : // parameter count
                pushInt(paramCount());
                break;

            case 124 :
                pushBool(player.paused);
                break;

            case 125 : { // point
                // Key 12 gets the top value and key 11 the one under it.
                ImList list = new ImList(125, player.positionFields);
                list.setIntForKey(12, popInt());
                list.setIntForKey(11, popInt());
                push(list);
                break;
            }

            case 126 : { // power
                double exponent = popDouble();
                // The exponent is on top and is popped before the base.
                pushDouble(Math.pow(popDouble(), exponent));
                break;
            }

            case 127 : // random (range)
                // Gives a whole number from 1 to the range: with 6, floor(random * 6) is 0 to 5,
                // plus 1.
                pushInt((int) Math.round(Math.floor(Math.random() * popInt())) + 1);
                break;

            case 128 : { // mouse over a sprite
                int spriteNumber = popInt();
                int hit = 0;
                // Field 18 of the sprite's entry is the rect tested against the mouse position.
                ImList rect = player.getEntry(spriteNumber).listAt(18);
                if (player.containsPoint(rect, player.mouseX, player.mouseY))
                    hit = 1;
                pushInt(hit);
                break;
            }

            case 129 : // shift key
                pushBool((player.modifiers & Event.SHIFT_MASK) != 0);
                break;

            case 130 : // sin
                pushDouble(Math.sin(popDouble()));
                break;

            case 131 : { // soundBusy
                // Channel numbers 1 and 2 are checked; others are reported and check channel 0.
                int chIdx = popSoundIndex();
                pushBool(player.isSoundBusy(chIdx));
                break;
            }

            case 132 : // sqrt
                pushDouble(Math.sqrt(popDouble()));
                break;

            case 133 : // string
                push(popString());
                break;

            case 134 : { // union
                ImList dstRect = player.newRect();
                // The two rects are popped top first; the union goes into a new rect.
                player.unionRect(dstRect, popList(), popList());
                push(dstRect);
                break;
            }

            case 135 : // tan
                pushDouble(Math.tan(popDouble()));
                break;

            case 137 : // value
                push(parseValue(popString()));
                break;

            case 138 : // voidP
                pushBool(pop() == null);
                break;

            case 139 : // bitAnd
                // Calls 139 to 142 work on ints popped through popInt, so doubles are rounded
                // first.
                pushInt(popInt() & popInt());
                break;

            case 140 : // bitNot
                pushInt(~popInt());
                break;

            case 141 : // bitOr
                pushInt(popInt() | popInt());
                break;

            case 142 : // bitXor
                pushInt(popInt() ^ popInt());
                break;
        }
    }

    /**
     * Must be built after the player has loaded read part 2, because the number of locals comes
     * from it.
     */
    public ImRanto(ImPlayer parent) {
        player = parent;
        variables = new Hashtable();
        // The first int of read part 2 is the number of locals, the same count saveVariables
        // reads.
        locals = new ImList(player.readInt(2, 0));
        // The stack starts with room for 50 slots.
        stack = new ImList(50);
        zero = new Integer(0);
        // The timer counts from here until call 74 starts it again.
        startTime = System.currentTimeMillis();
    }

    // Replaces a zero int result on top of the stack by the shared zero Integer.
    private void zeroIfEmpty() {
        // Without this, a result of 0, for example 3 - 3, would sit on the int track with no
        // object and read back as void.
        int idx = stack.size - 1;
        if (stack.ints[idx] == 0 && stack.objects[idx] == null)
            stack.objects[idx] = zero;
    }

    /**
     * Parses the text form toText writes: a string starting with "[" becomes a list, anything else
     * an Integer or a Double. Example: "[1, "a", [2], 5:void]" gives a list of 1, "a", a nested
     * list holding 2, and void under key 5.
     */
    final Object parseValue(String str) {
        int startSize = stack.size;
        // Lists still open are kept on the stack while a nested one is read, and startSize marks
        // where this call's part of the stack begins.
        if (str.startsWith("[")) {
            ImList current = new ImList();
            int i = 1;
            int max = str.length();
            while (i < max) {
                char c;
                // ignore in-between whitespace
                for (c = str.charAt(i); c == ' '; c = str.charAt(i))
                    i++;
                // A quoted item runs to the next quote; with no closing quote it runs to the last
                // character, which is left for the ']' check.
                if (c == '"') {
                    i++;
                    // Commas and brackets inside quotes are kept as text because the search jumps
                    // straight to the closing quote.
                    int next = str.indexOf('"', i);
                    if (next == -1)
                        next = max - 1;
                    current.appendObject(str.substring(i, next));
                    i = next + 1;
                } else if (c == '[') {
                    // keep current level on the stack and open a new list
                    push(current);
                    // The enclosing list waits on the stack while the inner one is read, and
                    // holds it as its next item.
                    ImList inner = new ImList();
                    current.appendObject(inner);
                    current = inner;
                    i++;
                    continue;
                } else if (c != ']') {
                    // This value is delimited by comma or closing ]
                    int end = str.indexOf(',', i);
                    // The last item of a list ends at ']' rather than ','.
                    int close = str.indexOf(']', i);
                    // An item ends at the next comma or, if a ']' comes first, at that bracket, so
                    // "[1, [2], 3]" reads "1" up to its comma.
                    if (end == -1 || close < end)
                        end = close;

                    // A number then ':' within the item sets its key; the value is then read as
                    // any other item.
                    int next = str.indexOf(':', i);
                    // A ':' before the item's end makes the number before it the key of the next
                    // value, for example "5:void".
                    if (next != -1 && next < end) {
                        // property key prefix
                        current.addKey(Integer.parseInt(str.substring(i, next)));
                        i = next + 1;
                        continue;
                    }

                    String chunk = str.substring(i, end);

                    if (chunk.equals("void"))
                        current.appendObject(null);
                    else {
                        try {
                            // Whole numbers go on the int track; anything else, including "2.5",
                            // is kept as text.
                            current.appendInt(Integer.parseInt(chunk));
                        } catch (Exception e) {
                            current.appendObject(chunk);
                        }
                    }
                    // i is left on the ',' or ']' for the check below.
                    i = end;
                }

                // Reads the separator after an item; a nested list jumps back to the loop top and
                // skips this.
                c = str.charAt(i++);
                // Any character other than ',' or ']' is reported, and parsing goes on after it.
                if (c != ']') {
                    if (c != ',')
                        error("Expected ',' or ']'");
                    continue;
                }
                // A ']' with nothing of this call left on the stack closes the outermost list.
                if (stack.size <= startSize)
                    break;
                // continue with the enclosing list
                current = popList();
                // Skips the comma after a nested list so the enclosing list's next item is read.
                if (str.charAt(i) == ',')
                    i++;
            }
            // Drops anything still pushed, so an unclosed nested list does not stay on the stack.
            stack.size = startSize;
            return current;
        }
        try {
            // Whole numbers become an Integer.
            return new Integer(Integer.parseInt(str));
        } catch (NumberFormatException e) {
            // Other text becomes a Double; the empty string gives 0.0, and text that is not a
            // number throws NumberFormatException.
            return new Double(toDouble(str));
        }
    }
}
