/*
 * Loads a sprite from a flagged binary blob into several tables: frame sizes, nested part lists,
 * record groups, palettes and packed pixel blocks. It then draws frames either from MIDP Images or
 * by decoding pixels on demand into a shared static buffer. Drawing runs from drawFrameTransformed
 * through record offsets into drawAllParts and drawPartScaled, which recurse through nested part
 * lists down to drawFrame, combining flip bits by XOR and applying optional scaling and clipping.
 * Part list 0 also serves as a bitmap font: wrapText splits a string into lines held in static
 * lineBreaks, and drawWrappedText draws each line through drawText via the static
 * lineStart/lineEnd window. loadFromBytes must run first, and rendering palette or raw-image
 * frames needs the packed data that releaseRawData drops.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite{

    /**
     * Scratch buffer of 128*96 = 12288 pixels shared by all sprites. Each decodeFrame overwrites
     * the previous result, and larger frames are refused.
     */
    static int[] tempPixels = new int[128*96];

    /**
     * Number of frames; every per-frame array below has this length, and frame indices from parts
     * and records must stay below it.
     */
    int frameCount;
    /**
     * Per-frame tables. Sizes and offsets are stored as signed bytes but always read with & 0xff,
     * so they range 0..255; frameGroups holds the palette group of each frame.
     */
    byte offsetX[], offsetY[], frameGroups[],
    frameWidth[], frameHeight[], partCount[];
    /**
     * partStart[i] is the first partData entry (4 shorts each) of part list i; subStart holds
     * running totals of sub-part counts, one longer than the list count.
     */
    short partStart[], subStart[];
    /**
     * Four bytes per sub-part: signed x offset, signed y offset, then unsigned width and height,
     * as getListRect reads them.
     */
    byte subData[];
    /**
     * Four shorts per part: low byte of a frame or list index, x, y, and a flags byte whose bit
     * 0x10 marks a nested list, bits 0xc0 supply index bits 8-9 and the low 4 bits are XORed into
     * the flip.
     */
    short partData[];
    /**
     * Record group tables: recordCounts gives each group's record count, recordStart its first
     * record, and recordData packs five bytes per record.
     */
    byte recordCounts[];
    short recordStart[];
    byte recordData[];
    /**
     * clipMode bits 1 and 2 cut against the vertical line clipRight, bits 4 and 8 against the
     * horizontal line clipBottom; -1 turns clipping off.
     */
    int clipMode = -1, clipRight = -1, clipBottom = -1;
    /**
     * With skipFlag set, drawAllParts skips each part i whose partFlags[i] is 1; alphaFlag changes
     * colours inside decodePixels.
     */
    boolean skipFlag = false, alphaFlag = false;
    /**
     * Indexed by a part's position within its list, not by its global partData entry.
     */
    int partFlags[];
    /**
     * ARGB colours indexed as [group][palette][entry].
     */
    int palettes[][][];
    /**
     * Per-palette block pairs for the raw-image form, laid out as loadFromBytes describes.
     */
    byte rawPalettes[];
    /**
     * paletteCount is the largest palette count seen across groups, or the count of raw palettes;
     * paletteSize applies to the raw-image form only.
     */
    int paletteCount,paletteSize;
    /**
     * Selects the palette used by decodePixels and the Image slot used by drawFrame, so changing
     * it recolours later draws.
     */
    public int currentPalette;
    /**
     * Passed to drawRGB as its alpha switch; set when any palette entry is transparent or when a
     * tint or alpha is applied.
     */
    boolean hasAlpha;
    /**
     * Bit meanings as loadFromBytes reads them: 0x1 frame table, 0x2 per-frame offsets, 0x4
     * per-frame group bytes (and, without 0x1000000, per-group Images), 0x100 parts and part
     * lists, 0x400 16-bit part offsets, 0x10000 records, 0x1000000 palettes and packed pixels,
     * 0x20000000 a single raw image with swappable palettes.
     */
    int flags;
    /**
     * Pixel encoding chosen in decodePixels; 0x64F0 also makes loadFromBytes build codeMask and
     * codeShift.
     */
    short format;

    /**
     * Reads sections in a fixed order, each gated by a flag bit, advancing pos through data; all
     * multi-byte values are little-endian. Any exception, such as running off the end of a
     * truncated blob, is logged and leaves the fields that were already set in place.
     */
    final void loadFromBytes(byte[] data, int pos){
        try{
            int groupCount, index;
            System.gc();                                                            // Run garbage collector to free up memory
            // Java evaluates operands left to right, so the first pos++ reads the low byte and the
            // second the high byte. A version other than 991 is only reported and loading
            // continues.
            if((short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) != 991)  // Read file version
                System.out.println("ERROR: Invalid BSprite version !");
            flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) +            // Read flags
                    ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            // Stays 0 when there is no frame table, so palettes would then get no groups at all.
            groupCount = 0;
            if((flags & 0x1) != 0)                                             // Frame definitions ?
            {
                frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);   // Frame count

                if(frameCount > 0)
                {
                    if((flags & 0x4) != 0)          // Read frame indices
                        frameGroups = new byte[frameCount];
                    // Offsets are also allocated under 0x4 alone, staying zero, because drawFrame
                    // reads offsetX and offsetY whenever 0x4 is set.
                    if((flags & 0x2) != 0 ||        // Read frame offsets
                       (flags & 0x4) != 0)
                    {
                        offsetX = new byte[frameCount];
                        offsetY = new byte[frameCount];
                    }
                    frameWidth = new byte[frameCount];              // Read frame sizes
                    frameHeight = new byte[frameCount];

                    for(index = 0; index < frameCount; index++)
                    {
                        if((flags & 0x4) != 0)
                        {
                            frameGroups[index] = data[pos++];
                            // groupCount tracks the highest group index. Bytes are signed, so
                            // values above 127 are negative and never raise it. Example: group
                            // bytes 0, 2, 1 leave groupCount 2.
                            if(frameGroups[index] > groupCount)
                                groupCount = frameGroups[index];
                        }
                        if((flags & 0x2) != 0)      // Read frame offsets
                        {
                            offsetX[index] = data[pos++];
                            offsetY[index] = data[pos++];
                        }
                        frameWidth[index] = data[pos++];        // Read frame sizes
                        frameHeight[index] = data[pos++];
                    }
                }
                // Example: highest index 2 gives 3 groups; with no frames it still becomes 1.
                groupCount++;   // Add 1 to get group count from group index list
            }
            if((flags & 0x100) != 0)                                        // Module frame definitions ?
            {
                int count, i;
                if((count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)   // Part count
                {
                    // Four shorts per part, so part p starts at p*4.
                    partData = new short[count << 2];
                    for(i = 0; i < count; i++)
                    {
                        // The cast sign-extends, so readers mask this slot with 0xff to recover
                        // the unsigned index byte.
                        partData[i * 4] = (short)data[pos++];

                        // With 0x400 the offsets take two bytes each, allowing -32768..32767;
                        // otherwise they are single signed bytes, -128..127.
                        if((flags & 0x400) != 0)            // 16-bit part offsets
                        {
                            partData[i * 4 + 1] = (short)((data[pos++] & 0xff)
                                                          + ((data[pos++] & 0xff) << 8));
                            partData[i * 4 + 2] = (short)((data[pos++] & 0xff)
                                                          + ((data[pos++] & 0xff) << 8));
                        }
                        else
                        {
                            partData[i * 4 + 1] = (short)data[pos++];
                            partData[i * 4 + 2] = (short)data[pos++];
                        }
                        // Flags byte: nesting bit, high index bits and flip bits, read by
                        // getPartBounds and drawPartScaled.
                        partData[i * 4 + 3] = (short)data[pos++];
                    }
                }

                if((count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)   // Sub-part count
                {
                    // Sub-part bytes are copied verbatim, four per sub-part.
                    subData = new byte[count << 2];
                    System.arraycopy(data, pos, subData, 0, subData.length);
                    pos += subData.length;
                }

                // Each part list stores a part count, one skipped byte, a 16-bit start into
                // partData entries, and a sub-part count. subStart is the running total, so list
                // i owns sub-parts subStart[i] to subStart[i+1]-1. Example: sub counts 2 and 3
                // give {0, 2, 5}.
                if((count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
                {
                    partCount = new byte[count];
                    partStart = new short[count];
                    int total = 0;
                    subStart = new short[count + 1];
                    subStart[0] = 0;

                    for(i = 0; i < count; i++)
                    {
                        partCount[i] = data[pos++];
                        pos++;
                        partStart[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        // The sub-part count byte is signed here, so a value above 127 would lower
                        // the running total.
                        total += data[pos++];
                        subStart[i + 1] = (short)total;
                    }
                }
            }

            if((flags & 0x10000) != 0)                          // Record data ?
            {
                int count;
                if((count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
                {
                    // Records are copied verbatim, five bytes each: list index low byte, a byte
                    // returned by getPartFrame, signed x and y offsets, and a flags byte.
                    recordData = new byte[count * 5];
                    System.arraycopy(data, pos, recordData, 0, recordData.length);
                    pos += recordData.length;
                }

                // Read module start indices
                int i;
                // Each record group entry is a record count, one skipped byte and a 16-bit
                // first-record index.
                if((count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
                {
                    recordCounts = new byte[count];
                    recordStart = new short[count];

                    for(i = 0; i < count; i++)
                    {
                        recordCounts[i] = data[pos++];
                        pos++;
                        recordStart[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                }
            }

            if((flags & 0x1000000) != 0)                       // Palette data ?
            {
                int frame;
                // Only encoding 0x5505 fills palette entries; with any other value each palette
                // array keeps its zero entries.
                short encoding = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                // The palette dimension is sized by the paletteCount known so far, but every group
                // row is replaced below with its own count.
                palettes = new int[groupCount][paletteCount][];
                int sizes[] = new int[groupCount];
                for(int i = 0; i < groupCount; i++){     // Read palettes
                    int numPalettes = data[pos++] & 0xff;            // Number of palette frames
                    palettes[i] = new int[numPalettes][];
                    if(paletteCount<numPalettes)
                        paletteCount = numPalettes;
                    int size;
                    // A stored size of 0 stands for 256 entries, since one byte cannot hold 256.
                    if((size = data[pos++] & 0xff) == 0)    // Palette size
                        size = 256;
                    sizes[i] = size;

                    for(int j = 0; j < numPalettes; j++){    // Read palette
                        palettes[i][j] = new int[size];
                        if(encoding == 0x5505){
                            for(int k = 0; k < size; k++){
                                // Bit 15 of each 16-bit entry is the opacity bit and bits 0-14
                                // hold three 5-bit channels, red highest.
                                int colour = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                                int alpha = 0xff000000;
                                // A clear bit 15 makes the entry fully transparent and marks the
                                // sprite as needing alpha when drawn with drawRGB.
                                if((colour & 0x8000) != 0x8000){
                                    alpha = 0x00000000;
                                    hasAlpha = true;
                                }
                                // Each 5-bit channel moves to the top of its 8-bit byte, so the
                                // low 3 bits are zero and a full channel becomes 0xF8. Example:
                                // 0xFC00 gives 0xFFF80000.
                                palettes[i][j][k] = alpha | ((colour & 0x7C00) << 9)         // Convert 15-bit RGB colour to 8-bit/colour
                                                          | ((colour & 0x03E0) << 6)
                                                          | ((colour & 0x001F) << 3);
                            }
                            // colorKey has alpha 0, and pixel checks compare the whole int, so
                            // only entries with bit 15 clear can match it.
                            colorKey = 0xF800F8;        // Magenta after 15-bit conversion
                        }
                    }
                }

                format = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

                // codeShift is the bit count needed for indices up to size-1, and codeMask covers
                // those bits. Example: size 16 gives maxIndex 15, four shifts, codeShift 4,
                // codeMask 15.
                if(format == 0x64F0){
                    codeMask = new int[groupCount];
                    codeShift = new int[groupCount];
                    for(int i = 0; i < groupCount; i++){
                        int maxIndex = sizes[i] - 1;
                        codeShift[i] = 0;
                        codeMask[i] = 1;
                        while(maxIndex != 0){
                            maxIndex >>= 1;
                            codeMask[i] <<= 1;
                            codeShift[i]++;
                        }
                        // After the loop codeMask is 2 to the power codeShift, so subtracting 1
                        // leaves the low-bit mask.
                        codeMask[i]--;
                    }
                }

                // Each frame's block is a 16-bit length followed by that many bytes. A first pass
                // with a separate cursor sums the lengths and records each start, so packedPixels
                // can be allocated once; the second pass copies. Example: lengths 10 and 6 give
                // offsets 0 and 10 and a 16-byte buffer.
                if(frameCount > 0)
                {
                    packedOffsets = new int[frameCount];         // Read pixel data
                    int total = 0;
                    int cursor = pos;

                    for(frame = 0; frame < frameCount; frame++){
                        int blockLength = (data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8);
                        packedOffsets[frame] = total;
                        cursor += blockLength;
                        total += blockLength;
                    }

                    packedPixels = new byte[total];
                    for(frame = 0; frame < frameCount; frame++){
                        int blockLength = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        System.arraycopy(data, pos, packedPixels, packedOffsets[frame], blockLength);
                        pos += blockLength;
                    }
                }
            }


            // The raw image form applies only when flag 0x4 is clear. packedPixels holds the whole
            // image bytes. rawPalettes holds, per palette, a palette block of paletteSize*3+4 bytes
            // followed by a transparency block of paletteSize+4. Example: paletteSize 16 gives
            // 52+20 = 72 bytes per palette.
            if((flags & 0x20000000) != 0 && (flags & 0x4) == 0){
                // The 16-bit length limits the raw image to 65535 bytes.
                int imageLength = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                packedPixels = new byte[imageLength];
                System.arraycopy(data, pos, packedPixels, 0, imageLength);
                pos += imageLength;
                paletteCount = data[pos++] & 0xff;
                paletteSize = data[pos++] & 0xff;
                if(paletteSize == 0)
                    paletteSize = 256;
                int psize = (paletteSize*3)+4, isize = paletteSize+4;
                rawPalettes = new byte[paletteCount * (psize+isize)];
                System.arraycopy(data, pos, rawPalettes, 0, paletteCount * (psize+isize));
                pos += paletteCount * (psize+isize);
            }


            // Per-group images are built directly from PNG bytes only when the blob has no palette
            // data; each group may be recreated once per palette.
            if((flags & 0x4) != 0 && (flags & 0x1000000) == 0)
            {
                int j, i, numPalettes;
                int imageGroups = data[pos++] & 0xff;
                // An existing frameImages array is reused, and its row count must then cover
                // imageGroups.
                if(frameImages==null)
                    frameImages = new Image[imageGroups][];
                for(i = 0; i < imageGroups; i++)
                {
                    byte imgBytes[] = new byte[(data[pos++] & 0xff)
                                               + ((data[pos++] & 0xff) << 8)];
                    System.arraycopy(data, pos, imgBytes, 0, imgBytes.length);
                    pos += imgBytes.length;

                    // A palette count of 0 means the image bytes are decoded once as they are.
                    if((numPalettes = (data[pos++] & 0xff)) == 0){                       // Single frame image ?
                        frameImages[i] = new Image[1];
                        frameImages[i][0] = Image.createImage(imgBytes, 0,
                                                              imgBytes.length);
                    } else
                    {
                        if(frameImages[i] == null)
                            frameImages[i] = new Image[numPalettes];
                        int palSize;
                        if((palSize = (data[pos++] & 0xff)) == 0)
                            palSize = 256;
                        for(j = 0; j < numPalettes; j++)
                        {
                            // Each iteration reuses imgBytes as a template: the PLTE chunk data
                            // overwrites bytes from 41, and the tRNS chunk data lands 8 bytes
                            // after it, then the whole buffer is decoded again. Example: palSize
                            // 16 writes 52 bytes at 41..92 and 20 bytes at 101..120.
                            System.gc();                        // Run garbage collector to free up memory
                            byte paletteData[] = new byte[palSize * 3 + 4];// Read PLTE chunk data
                            System.arraycopy(data, pos, paletteData, 0,
                                             paletteData.length);
                            pos += paletteData.length;
                            System.arraycopy(paletteData, 0, imgBytes, 41,
                                             paletteData.length);

                            byte transparencyData[] = new byte[palSize + 4];// Read tRNS chunk data
                            System.arraycopy(data, pos, transparencyData, 0,
                                             transparencyData.length);
                            pos += transparencyData.length;
                            System.arraycopy(transparencyData, 0, imgBytes,
                                             49 + paletteData.length,
                                             transparencyData.length);

                            frameImages[i][j] = Image.createImage(imgBytes, 0,
                                    imgBytes.length);
                        }
                    }
                }
            }

            System.gc();                                                            // Run garbage collector to free up memory
        }
        catch(Exception ex)
        {
            // On failure the sprite may be left half loaded, with later sections unset.
            ErrorLog.logError(ex, "ASprite.Load()");
        }
    }

    /**
     * After this decodePixels returns null, so frames must already exist as Images. rawPalettes is
     * dropped only for raw-image sprites.
     */
    final void releaseRawData(){
        packedPixels = null;
        packedOffsets = null;
        if((flags & 0x20000000)!=0)
            rawPalettes = null;
        System.gc();
    }

    /**
     * Same as renderFrameRange with no alpha source sprite.
     */
    final void renderFrames(int palette, int first, int last, int from){
        renderFrameRange(null, palette, first, last, from);
    }

    /**
     * Builds Images for frames first..last into slot palette, and last -1 means through the last
     * frame. from >= 0 shares another slot's Image references instead of decoding. palette must be
     * below paletteCount when frameImages is created here.
     */
    final void renderFrameRange(Sprite source, int palette, int first, int last, int from){
        int plteSize;
        if(last == -1)
            last = this.frameCount-1;
        if(frameImages == null)
            frameImages = new Image[paletteCount][];
        // Frames with palette data are decoded one by one with currentPalette temporarily
        // switched; frames with zero width or height keep a null Image.
        if((flags & 0x1000000)!=0){
            if(frameImages[palette] == null)
                frameImages[palette] = new Image[this.frameCount];
            // Copies references only, so both slots share the same Image objects and the from slot
            // must already be filled for first..last.
            if(from >= 0)
                for(int j=first;j<=last;j++)
                    frameImages[palette][j] = frameImages[from][j];
            else{
                // decodePixels picks its palette by currentPalette, so it is switched to palette for
                // the loop and restored afterwards.
                int oldPalette = currentPalette;
                currentPalette = palette;
                System.gc();
                Runtime.getRuntime().freeMemory();
                int alpha[] = null;
                // The alpha buffer is needed only when a source sprite supplies per-pixel alpha.
                if(source!=null)
                    alpha = new int[128*96];
                for(int i = first; i <= last; i++){
                    int sizeX = frameWidth[i] & 0xff, sizeY = frameHeight[i] & 0xff;
                    if (sizeX > 0 && sizeY > 0){
                        // decodeFrame fills the shared tempPixels, so each frame must be turned
                        // into an Image before the next iteration overwrites it.
                        int[] pixels = decodeFrame(i, 0);
                        if(source!=null){
                            // The source decodes the same frame index; the low 8 bits of each
                            // source pixel (its blue byte) become this pixel's alpha. Example:
                            // source 0xFF404080 gives alpha 0x80.
                            int sourceValues[] = source.decodePixels(alpha, i, 0);
                            // Without the source's values the frame is skipped.
                            if(sourceValues == null)
                                pixels = null;
                            for(int j=0;pixels!=null && j<pixels.length;j++){
                                if(pixels[j] != colorKey)
                                    pixels[j] = (pixels[j] & 0x00FFFFFF) | (sourceValues[j]<<24);
                            }
                        }
                        if(pixels != null) {
                            // The Image gets alpha processing only if some pixel is not fully
                            // opaque.
                            boolean translucent = false;
                            int end = sizeX * sizeY;
                            for(int j = 0; j<end; j++){
                                if((pixels[j] & 0xff000000) != 0xff000000){
                                    translucent = true;
                                    break;
                                }
                            }
                            // The Image is built from the first sizeX*sizeY entries of the buffer.
                            frameImages[palette][i] = Image.createRGBImage(pixels, sizeX, sizeY, translucent);
                        }
                    }
                }
                // After this the source's packed data is gone, so the source can no longer decode
                // pixels for a later call.
                if(source!=null)
                    source.releaseRawData();
                System.gc();
                currentPalette = oldPalette;
            }
        }
        // Splices the blocks of palette into packedPixels at the same offsets used when loading,
        // then decodes one Image. This needs packedPixels, so it cannot follow releaseRawData.
        if((flags & 0x20000000)!=0){
            if(frameImages[palette] == null)
                frameImages[palette] = new Image[1];
            // Example: paletteSize 16 gives plteSize 52 and trnsSize 20, so palette 2 starts at
            // byte 144 of rawPalettes.
            plteSize = paletteSize*3+4;
            int trnsSize = paletteSize+4;
            System.arraycopy(rawPalettes, palette*(plteSize+trnsSize), packedPixels, 41, plteSize);
            System.arraycopy(rawPalettes, palette*(plteSize+trnsSize)+plteSize, packedPixels, 41+plteSize+8, trnsSize);
            frameImages[palette][0] = Image.createImage(packedPixels, 0, packedPixels.length);
        }
        System.gc();
    }

    /**
     * Returns byte 1 of record pt in record group index, as an unsigned value.
     */
    final int getPartFrame(int index, int pt)
    {
        return recordData[((recordStart[index] + pt) * 5) + 1] & 0xff;
    }

    final int getRecordCount(int index)
    {
        return recordCounts[index] & 0xff;
    }

    /**
     * Part pt of list index sits at entry partStart[index]+pt, four shorts per entry.
     */
    private int getPartX(int index, int pt)
    {
        int ptr = (((partStart[index] + pt) << 2));
        return partData[ptr + 1];
    }

    private int getPartY(int index, int pt)
    {
        int ptr = (((partStart[index] + pt) << 2));
        return partData[ptr + 2];
    }

    private int getPartWidth(int index, int pt)
    {
        int ptr = (((partStart[index] + pt) << 2));
        // The frame index combines the low byte with flag bits 6-7 as bits 8-9, allowing up to
        // 1023. Example: low byte 5 with flags 0x40 gives frame 261.
        return frameWidth[(partData[ptr] & 0xff) | ((partData[ptr + 3] & 0xc0) << 2)]
               & 0xff;
    }

    private int getPartHeight(int index, int pt)
    {
        int ptr = (((partStart[index] + pt) << 2));
        return frameHeight[(partData[ptr] & 0xff) | ((partData[ptr + 3] & 0xc0) << 2)]
               & 0xff;
    }

    /**
     * Record offsets are added when the matching flip bit is set and subtracted otherwise, then
     * the record's own flip bits are XORed in before measuring its part list.
     */
    final void getRecordRect(int[] rect, int index, int pt, int sub, int transformation, int refX, int refY)
    {
        int ptr = ((recordStart[index] + pt) * 5);
        int list = (recordData[ptr] & 0xff) | ((recordData[ptr + 4] & 0xc0) << 2);
        refX = (transformation & 1) != 0 ? refX + recordData[ptr + 2] : refX -
               recordData[ptr + 2];
        refY = (transformation & 2) != 0 ? refY + recordData[ptr + 3] : refY -
               recordData[ptr + 3];
        getListRect(rect, list, sub, transformation ^ (recordData[ptr + 4] & 0xf), refX, refY);
    }

    /**
     * Fills rect as left, top, right, bottom. With sub != -1 it measures one sub-part of list
     * index, otherwise the union of all parts; a flip mirrors the box around x or y.
     */
    final void getListRect(int[] rect, int index, int sub, int transformation, int x, int y)
    {
        int w, h;
        if(sub != -1)
        {
            int pos = sub + subStart[index];
            // A sub index past this list's sub-parts yields an all-zero rect.
            if(subStart[index + 1] <= pos)       // No such sub-part
            {
                rect[3] = 0;
                rect[2] = 0;
                rect[1] = 0;
                rect[0] = 0;
                return;
            }
            int ptr = pos << 2;
            byte ox = subData[ptr++];
            byte oy = subData[ptr++];
            w = subData[ptr++] & 0xff;
            h = subData[ptr] & 0xff;
            // Example: x 0, ox 3, w 10 gives rect 3..13 unflipped, and flipped x gives fx 13 and
            // rect -13..-3.
            int fx = (transformation & 1) != 0 ? x + (ox + w) : x - ox;
            int fy = (transformation & 2) != 0 ? y + (oy + h) : y - oy;
            rect[0] = -fx;
            rect[1] = -fy;
        }
        else
        {
            // The union starts as an empty box at the origin, so the result always contains (0,0).
            // Example: one part spanning x 2..5 gives minX 0 and w 5.
            int minX = 0, minY = 0;
            w = 0;
            h = 0;
            int count = partCount[index] & 0xff;
            for(int i = 0; i < count; i++)         // Union of all part bounds
            {
                // rect is reused as scratch for each part's box and only gets its final values
                // after the loop.
                getPartBounds(rect, index, i);
                if(rect[0] < minX)
                {
                    // Moving the left edge widens w so the right edge stays where it was.
                    w = minX + w - rect[0];
                    minX = rect[0];
                }
                if(rect[1] < minY)
                {
                    h = minY + h - rect[1];
                    minY = rect[1];
                }
                if(rect[2] > minX + w)
                    w = rect[2] - minX;
                if(rect[3] > minY + h)
                    h = rect[3] - minY;
            }
            int fx = (transformation & 1) != 0 ? x + (minX + w) : x - minX;
            int fy = (transformation & 2) != 0 ? y + (minY + h) : y - minY;
            rect[0] = -fx;
            rect[1] = -fy;
        }
        rect[2] = rect[0] + w;
        rect[3] = rect[1] + h;
    }

    /**
     * A nested part's box is the child list's own union at the origin; otherwise it is the frame's
     * size placed at the part's x and y.
     */
    private void getPartBounds(int[] rect, int index, int pt)
    {
        int ptr = (((partStart[index] + pt) << 2));
        int pflags = partData[ptr + 3] & 0xff;
        int child = (partData[ptr] & 0xff) | ((pflags & 0xc0) << 2);
        if((pflags & 0x10) != 0)
        {
            getListRect(rect, child, -1, 0, 0, 0);
            return;
        }
        rect[0] = getPartX(index, pt);
        rect[1] = getPartY(index, pt);
        rect[2] = rect[0] + getPartWidth(index, pt);
        rect[3] = rect[1] + getPartHeight(index, pt);
    }

    /**
     * The frame's box at the origin, without offsets or flips.
     */
    final void getPartRect(int[] rect, int index)
    {
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = frameWidth[index] & 0xff;
        rect[3] = frameHeight[index] & 0xff;
    }

    /**
     * Example: dx 100, refX 0 and record x offset 5 give refX -5 and parts drawn from 105; with
     * the x flip bit, refX becomes 5 and parts start at 95.
     */
    final void drawFrameTransformed(Graphics g, int index, int pt, int dx, int dy, int transformation, int refX, int refY)
    {
        int ptr = ((recordStart[index] + pt) * 5);
        int list = (recordData[ptr] & 0xff) | ((recordData[ptr + 4] & 0xc0) << 2);
        refX = (transformation & 1) != 0 ? refX + recordData[ptr + 2] : refX -
               recordData[ptr + 2];
        refY = (transformation & 2) != 0 ? refY + recordData[ptr + 3] : refY -
               recordData[ptr + 3];
        transformation ^= ((recordData[ptr + 4] & 0xf));
        drawAllParts(g, list, dx - refX, dy - refY, transformation, refX, refY);
    }

    /**
     * Parts are drawn in list order, so later parts cover earlier ones.
     */
    final void drawAllParts(Graphics g, int index, int dx, int dy, int transformation, int refX, int refY)
    {
        int count = partCount[index] & 0xff;
        for(int i = 0; i < count; i++)
        {
            if(!skipFlag || partFlags[i] != 1)
                drawPartScaled(g, index, i, dx, dy, transformation, refX, refY);
        }
    }

    /**
     * Moves dx and dy by the part's offset, reversed by flips and optionally scaled, then recurses
     * for a nested list or draws a single frame.
     */
    private void drawPartScaled(Graphics g, int index, int pt, int dx, int dy, int transformation, int refX, int refY)
    {
        int ptr = (((partStart[index] + pt) << 2));
        int pflags = partData[ptr + 3] & 0xff;
        int child = (partData[ptr] & 0xff) | ((pflags & 0xc0) << 2);

        // Without scaledImages the factor is scaleNum/scaleDen; with them it is
        // scaleTable[scaleNum]/scaleDen. Integer division follows the multiply. Example: offset 10
        // with 3/2 gives 15.
        if(scaling){
            if(scaledImages == null){
                dx = (transformation & 1) != 0
                      ? (dx - partData[ptr + 1] * scaleNum / scaleDen)
                      : (dx + partData[ptr + 1] * scaleNum / scaleDen);
                dy = (transformation & 2) != 0
                      ? (dy - partData[ptr + 2] * scaleNum / scaleDen)
                      : (dy + partData[ptr + 2] * scaleNum / scaleDen);
            }else{
                dx = (transformation & 1) != 0
                      ? (dx - partData[ptr + 1] * scaleTable[scaleNum] / scaleDen)
                      : (dx + partData[ptr + 1] * scaleTable[scaleNum] / scaleDen);
                dy = (transformation & 2) != 0
                      ? (dy - partData[ptr + 2] * scaleTable[scaleNum] / scaleDen)
                      : (dy + partData[ptr + 2] * scaleTable[scaleNum] / scaleDen);
            }
        }else{
            dx = (transformation & 1) != 0
                  ? (dx - partData[ptr + 1])
                  : (dx + partData[ptr + 1]);
            dy = (transformation & 2) != 0
                  ? (dy - partData[ptr + 2])
                  : (dy + partData[ptr + 2]);
        }
        // A nested list inherits the combined flip bits, so flips compose by XOR down the tree.
        if((pflags & 0x10) != 0)
            drawAllParts(g, child, dx, dy, transformation ^ (pflags & 0xf), refX, refY);
        else
        {
            // A flipped frame is moved left or up by its unscaled size so that it mirrors around
            // the part's position.
            if((transformation & 1) != 0)
                dx -= frameWidth[child] & 0xff;
            if((transformation & 2) != 0)
                dy -= frameHeight[child] & 0xff;
            drawFrame(g, child, dx, dy, transformation ^ (pflags & 0xf));
        }
    }

    /**
     * Scales only group 0's Image for currentPalette, once per scaleTable entry, into the static
     * scaledImages shared by every sprite. Example: width 40 at entry 6 with scaleDen 10 gives 24.
     */
    final void buildScaledFrames(){
        if(currentPalette>=frameImages[0].length)
            currentPalette=0;
        Image image = frameImages[0][currentPalette];
        int width = image.getWidth();
        int height = image.getHeight();
        scaledImages = new Image[scaleTable.length];
        for (int i = 0; i < scaleTable.length; i++){
            scaledImages[i] = scaleImage(image, (width*scaleTable[i])/scaleDen, (height*scaleTable[i])/scaleDen);
        }
    }

    /**
     * Uses a prebuilt Image when one exists and otherwise decodes into tempPixels. Under flag 0x4
     * the Image comes from the frame's group at palette currentPalette. A raw-image sprite uses
     * element 0 of slot currentPalette, and other sprites use slot currentPalette at element frame. An
     * out-of-range currentPalette is reset to 0 for good.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int transform){
        int w = frameWidth[frame] & 0xff;
        int h = frameHeight[frame] & 0xff;
        if(w <= 0 || h <= 0)
            return;

        Image image = null;
        if(frameImages!=null)
            if((flags & 0x4) != 0){
                if(currentPalette>=frameImages[frameGroups[frame]].length)
                    currentPalette=0;
                image = frameImages[frameGroups[frame]][currentPalette];
            }else if(frameImages[currentPalette]!=null){
                if((flags & 0x20000000)!=0)
                    image = frameImages[currentPalette][0];
                else
                    image = frameImages[currentPalette][frame];
            }

        // Rejects whole frames first: mode 1 hides frames ending at or left of clipRight, mode 2
        // frames starting at or right of it, and modes 4 and 8 do the same above and below
        // clipBottom. Example: clipRight 50, mode 1, x 30 and w 20 give 50 <= 50, so nothing is
        // drawn.
        if(clipMode != -1){
            if(((clipMode & 1) != 0 && ((x + w) <= clipRight))
               || ((clipMode & 2) != 0 && (x >= clipRight))
               || ((clipMode & 4) != 0 && ((y + h) <= clipBottom))
               || ((clipMode & 8) != 0 && (y >= clipBottom))){
                return;
            }
        }

        int sx = 0, sy = 0, offset = 0, stride = w;
        int pixels[] = null;
        // Without an Image the flip is applied in software by decodeFrame, and the frame is drawn
        // with drawRGB from the shared buffer.
        if(image == null){
            if((pixels = decodeFrame(frame, transform)) == null){
                System.out.println("DecodeImage() FAILED !");
                return;
            }
            // Offscreen rows and columns are trimmed by advancing offset into the pixel buffer
            // while stride stays the full width. Example: w 20 and y -3 give offset 60 and h
            // reduced by 3.
            if(w + x > 0 && h + y > 0){
                if(y < 0){
                    offset = offset - y * w;
                    h += y;
                    y = 0;
                }
                if(x < 0){
                    offset -= x;
                    w += x;
                    x = 0;
                }
            }
        }else{
            w = image.getWidth();
            h = image.getHeight();
            if(scaling){
                if(scaledImages==null)
                    image = scaleImage(image,(w*scaleNum)/scaleDen,(h*scaleNum)/scaleDen);
                else
                    image = scaledImages[scaleNum];
            }
            // For group and raw-image sprites each frame is a region of a larger Image, cut out by
            // its stored offset and size; otherwise the whole Image is the frame.
            if((flags & 0x20000000) != 0 || (flags & 0x4) != 0){
                sx = offsetX[frame] & 0xff;
                sy = offsetY[frame] & 0xff;
                w = frameWidth[frame] & 0xff;
                h = frameHeight[frame] & 0xff;
            }
            if(scaling){
                if(scaledImages==null){
                    sx = sx*scaleNum/scaleDen;
                    sy = sy*scaleNum/scaleDen;
                    w = w*scaleNum/scaleDen;
                    h = h*scaleNum/scaleDen;
                }else{
                    sx = sx*scaleTable[scaleNum]/scaleDen;
                    sy = sy*scaleTable[scaleNum]/scaleDen;
                    w = w*scaleTable[scaleNum]/scaleDen;
                    h = h*scaleTable[scaleNum]/scaleDen;
                }
            }
        }
        if(clipMode != -1){
            if(clipRight!=-1){
                // A frame straddling clipRight keeps only its right part in mode 1. Example: x 40,
                // w 20 and clipRight 50 give offset +10, w 10 and x 50. The offset change only
                // affects the drawRGB path.
                if((clipMode & 1) != 0 && ((x + w) > clipRight && x < clipRight)){
                    offset += clipRight - x;
                    w = x+w-clipRight;
                    x = clipRight;
                }if((clipMode & 2) != 0 && ((x + w) > clipRight && x < clipRight)){
                    w = clipRight - x;
                }
            }if(clipBottom!=-1){
                if((clipMode & 8) != 0 && ((y + h) > clipBottom && y < clipBottom)){
                    h = clipBottom - y;
                }if((clipMode & 4) != 0 && ((y + h) > clipBottom && y < clipBottom)){
                    // Mode 4 keeps the part below clipBottom and sets offset outright rather than
                    // adding to it. Example: y 10, h 20, stride 20 and w 20 with clipBottom 15
                    // give offset 100, h 15 and y 15.
                    offset = (clipBottom - y) * stride + (stride - w);
                    h = h - (clipBottom - y);
                    y = clipBottom;
                }
            }
        }
        if(image == null){
            if(w + x > 0 && h + y > 0)
                g.drawRGB(pixels, offset, stride, x, y, w, h, hasAlpha);
            return;
        }
        // Flip bits map to MIDP Sprite transforms: x only gives TRANS_MIRROR (2), y only
        // TRANS_MIRROR_ROT180 (1), both TRANS_ROT180 (3). Anchor 0 is TOP|LEFT.
        if((transform & 1) != 0){
            if((transform & 2) != 0)
                g.drawRegion(image, sx, sy, w, h, 3, x, y, 0);
            else
                g.drawRegion(image, sx, sy, w, h, 2, x, y, 0);
        }else if((transform & 2) != 0)
            g.drawRegion(image, sx, sy, w, h, 1, x, y, 0);
        else
            g.drawRegion(image, sx, sy, w, h, 0, x, y, 0);
    }

    /**
     * The result is the shared tempPixels, valid only until the next decode into it.
     */
    private int[] decodeFrame(int index, int transform){
        return decodePixels(tempPixels, index, transform);
    }

    /**
     * Decodes frame index into the given buffer using palette palettes[group][currentPalette], where
     * group is the frame's group byte under flag 0x4 and 0 otherwise. Output is row-major,
     * sizeX*sizeY entries. Returns null when the packed data was released, the palette is missing
     * or the frame exceeds 12288 pixels.
     */
    private int[] decodePixels(int pixels[], int index, int transform){
        if(packedPixels == null || packedOffsets == null)
            return null;

        final int sizeX = frameWidth[index] & 0xff, sizeY = frameHeight[index] & 0xff;
        if (sizeX * sizeY > tempPixels.length) {
            System.out.println("ERROR: sizeX x sizeY > temp.length (" + sizeX + " x " + sizeY + " = " + (sizeX * sizeY) + " > " + tempPixels.length + ") !!!");
            return null;
        }

        int groupIndex = 0;     // Default group (group 0)

        if((flags & 0x4) != 0)                // Multiple palette groups ?
            groupIndex = frameGroups[index];

        int palette[] = palettes[groupIndex][currentPalette];
        if(palette == null)
            return null;

        // A local copy of the field for the inner loops.
        byte[] packedPixels = this.packedPixels;
        int packedPixelsPos = packedOffsets[index];
        int pos = 0, count, total = sizeX * sizeY;

        // Each byte's low codeShift bits pick the palette entry, and the higher bits give the run
        // length minus one, since count-- >= 0 runs count+1 times. Example: codeShift 4 and byte
        // 0x35 give entry 5 repeated 4 times.
        if(format == 0x64F0){
            // alphaFlag ANDs each colour's alpha with 0xAA. tintMode1 puts alphaLevel into both the
            // alpha and red bytes. tintMode2 forces blue to 0xFF and alpha to alphaLevel. colorKey
            // pixels always pass through unchanged. alphaLevel is expected to be 0..255, or its
            // bits spill into other channels.
            if(alphaFlag)
                while(pos < total){
                    int code = packedPixels[packedPixelsPos++] & 0xff;
                    int colour = palette[code & codeMask[groupIndex]];
                    count = code >> codeShift[groupIndex];
                    while(count-- >= 0){
                        pixels[pos++] = (colour&0xAAFFFFFF);
                    }
                }
            else
            if(tintMode1)
                while(pos < total){
                    int code = packedPixels[packedPixelsPos++] & 0xff;
                    int colour = palette[code & codeMask[groupIndex]];
                    count = code >> codeShift[groupIndex];
                    while(count-- >= 0){
                        if(colour != colorKey)
                            pixels[pos++] = colour&0xFFFF | (alphaLevel << 16) | (alphaLevel << 24);
                        else
                            pixels[pos++] = colour;
                    }
                }
            else
            if(tintMode2)
                while(pos < total){
                    int code = packedPixels[packedPixelsPos++] & 0xff;
                    int colour = palette[code & codeMask[groupIndex]];
                    count = code >> codeShift[groupIndex];
                    while(count-- >= 0){
                        if(colour != colorKey)
                            pixels[pos++] = (colour&0x00FFFFFF) | 0x000000ff | (alphaLevel << 24);
                        else
                            pixels[pos++] = colour;
                    }
                }

            else{
                while(pos < total)
                {
                    int code = packedPixels[packedPixelsPos++] & 0xff;
                    int colour = palette[code & codeMask[groupIndex]];
                    count = code >> codeShift[groupIndex];
                    while(count-- >= 0)
                        pixels[pos++] = colour;
                }
            }
        }
        else if(format == 0x27F1)
        {
            // A byte above 127 starts a run of (byte-128) pixels of the palette entry named by the
            // next byte; a smaller byte is itself one pixel's palette index. Example: 0x83 0x07
            // gives three pixels of entry 7.
            while(pos < total)
            {
                count = packedPixels[packedPixelsPos++] & 0xff;
                if(count > 127)
                {
                    int colour = palette[packedPixels[packedPixelsPos++] & 0xff];
                    count -= 128;
                    while(count > 0)
                    {
                        pixels[pos++] = colour;
                        count--;
                    }
                }
                else
                    pixels[pos++] = palette[count];
            }
        }
        else if (format == 0x56F2) {
            // A byte above 127 is followed by (byte-128) literal palette indices; a smaller byte
            // is a run count followed by one index. Example: 0x04 0x09 gives four pixels of entry
            // 9, and a count of 0 consumes the index but writes nothing.
            if(useAltTint)                        //alternate tint system
                while (pos < total) {
                    count = packedPixels[packedPixelsPos++] & 0xff;
                    if (count > 127) {
                        count -= 128;
                        while (count > 0) {
                            int colour = palette[packedPixels[packedPixelsPos++] & 0xff];
                            if (colour != colorKey) {
                                // Keeps green and blue, and sets red and alpha to alphaLevel, as
                                // tintMode1 does for 0x64F0.
                                pixels[pos++] = colour & 0x0000FFFF | (alphaLevel << 16) | (alphaLevel << 24);
                            } else {
                                pixels[pos++] = colour;
                            }
                            count--;
                        }
                    } else {
                        int colour = palette[packedPixels[packedPixelsPos++] & 0xff];
                        while (count > 0) {
                            if (colour != colorKey) {
                                pixels[pos++] = colour & 0x0000FFFF | (alphaLevel << 16) | (alphaLevel << 24);
                            } else {
                                pixels[pos++] = colour;
                            }
                            count--;
                        }
                    }
                }

            else if (tintMode1)
               while (pos < total) {
                    count = packedPixels[packedPixelsPos++] & 0xff;
                    if (count > 127) {
                        count -= 128;
                        while (count > 0) {
                            int colour = palette[packedPixels[packedPixelsPos++] & 0xFF];
                            if (colour != colorKey) {
                                // ORs alphaLevel into the blue byte as well as setting alpha.
                                // Example: alphaLevel 0x40 turns 0xFF102030 into 0x40102070.
                                pixels[pos++] = colour & 0x00FFFFFF | (alphaLevel) | (alphaLevel << 24);
                            } else {
                                pixels[pos++] = colour;
                            }
                            count--;
                        }
                    } else {
                        int colour = palette[packedPixels[packedPixelsPos++] & 0xFF];
                        while (count > 0) {
                            if (colour != colorKey) {
                                pixels[pos++] = colour & 0x00FFFFFF | (alphaLevel) | (alphaLevel << 24);
                            } else {
                                pixels[pos++] = colour;
                            }
                            count--;
                        }
                    }
                }

            else
                while (pos < total) {
                    count = packedPixels[packedPixelsPos++] & 0xFF;
                    if (count > 127) {
                        count -= 128;
                        while (count > 0) {
                            pixels[pos++] = palette[packedPixels[packedPixelsPos++] & 0xff];
                            count--;
                        }
                    } else {
                        int colour = palette[packedPixels[packedPixelsPos++] & 0xff];
                        while (count > 0) {
                            pixels[pos++] = colour;
                            count--;
                        }
                    }
                }
        }else if(format == 0x1600)
        {
            // Two 4-bit palette indices per byte, high nibble first.
            while(pos < total)
            {
                count= packedPixels[packedPixelsPos];
                pixels[pos++] = palette [(count>>4) & 0xF];
                pixels[pos++] = palette[count & 0xF];
                packedPixelsPos++;
            }
        }
        else if(format == 0x400)
        {
            // Here alphaLevel replaces the alpha byte of every non-key pixel.
            if(alphaFlag){
                while(pos < total)
                {
                    int colour;
                    count = packedPixels[packedPixelsPos];
                    if((colour = palette[(count>>6) & 3]) == colorKey)
                        pixels[pos++] = colour;
                    else
                        pixels[pos++] = (colour&0x00FFFFFF) | (alphaLevel<<24);
                    if((colour = palette[(count>>4) & 3]) == colorKey)
                        pixels[pos++] = colour;
                    else
                        pixels[pos++] = (colour&0x00FFFFFF) | (alphaLevel<<24);
                    if((colour = palette[(count>>2) & 3]) == colorKey)
                        pixels[pos++] = colour;
                    else
                        pixels[pos++] = (colour&0x00FFFFFF) | (alphaLevel<<24);
                    if((colour = palette[count & 3]) == colorKey)
                        pixels[pos++] = colour;
                    else
                        pixels[pos++] = (colour&0x00FFFFFF) | (alphaLevel<<24);
                    packedPixelsPos++;
                }
            }else{
                while(pos < total)
                {
                    count = packedPixels[packedPixelsPos];
                    pixels[pos++] = palette [(count>>6) & 3];
                    pixels[pos++] = palette [(count>>4) & 3];
                    pixels[pos++] = palette [(count>>2) & 3];
                    pixels[pos++] = palette [count & 3];
                    packedPixelsPos++;
                }
            }
        }
        else if(format == 0x200)
        {
            // Eight 1-bit indices per byte, most significant bit first.
            while(pos < total)
            {
                count = packedPixels[packedPixelsPos];
                pixels[pos++] = palette [(count>>7) & 0x1];
                pixels[pos++] = palette [(count>>6) & 0x1];
                pixels[pos++] = palette [(count>>5) & 0x1];
                pixels[pos++] = palette [(count>>4) & 0x1];
                pixels[pos++] = palette [(count>>3) & 0x1];
                pixels[pos++] = palette [(count>>2) & 0x1];
                pixels[pos++] = palette [(count>>1) & 0x1];
                pixels[pos++] = palette [count & 0x1];
                packedPixelsPos++;
            }
        }
        else if(format==0x5602){
            // One palette index per byte. With an unknown format nothing is written and the buffer
            // keeps whatever it held before.
            while(pos<total)
                pixels[pos++] = palette[packedPixels[packedPixelsPos++]&0xFF];
        }

        // Apply additional transformations
        if((transform & 1) != 0)      // Flip X
            for(int j = 0, xj = sizeX - 1; j < xj; j++, xj--) {
                int row = 0;
                while(row < total){
                    int swap = pixels[row + j];
                    pixels[row + j] = pixels[row + xj];
                    pixels[row + xj] = swap;
                    row += sizeX;
                }
            }

        if((transform & 2) != 0)      // Flip Y
            for(int i = 0, j = (sizeY - 1) * sizeX; i < j; i += sizeX, j -= sizeX)
                for(int k = 0; k < sizeX; k++)
                {
                    int swap = pixels[i + k];
                    pixels[i + k] = pixels[j + k];
                    pixels[j + k] = swap;
                }

        return pixels;
    }

    /**
     * Packed pixel bytes for all frames, or the whole raw image; null after releaseRawData.
     */
    byte[] packedPixels;
    /**
     * packedOffsets gives each frame's start in packedPixels; codeMask and codeShift are per
     * group, for format 0x64F0.
     */
    int packedOffsets[], codeMask[], codeShift[];
    /**
     * Indexed [group][palette] under flag 0x4, [palette][0] for a raw image, and [palette][frame]
     * otherwise.
     */
    Image frameImages[][];
    /**
     * Static, so scaled Images built by one sprite are used by every sprite that scales with
     * scaledImages present.
     */
    public static Image[] scaledImages;
    /**
     * Numerators for buildScaledFrames and table-based scaling, each divided by scaleDen.
     */
    public static final int scaleTable[] = new int[]{6, 7, 8, 9, 12, 14};
    /**
     * Used by tints and alpha modes in decodePixels and set per line by drawWrappedText on screen
     * 20.
     */
    public int alphaLevel;
    public boolean tintMode1, tintMode2;
    /**
     * Static, so it switches the 0x56F2 tint for every sprite at once.
     */
    public static boolean useAltTint;

    /**
     * Transparent key colour, compared against whole ARGB values; key pixels are never tinted.
     */
    int colorKey;
    public boolean scaling;
    public int scaleNum;
    public int scaleDen;

    /**
     * With scaledImages null the factor is num/den; otherwise num is a scaleTable index and den the
     * divisor. den must not be 0.
     */
    public final void enableScale(int num, int den)
    {
        scaleNum = num;
        scaleDen = den;
        scaling = true;
    }

    public final void disableScale()
    {
        scaling = false;
    }

    private static int scaleValue(int value, int mulVal, int denomVal)
    {
        // Rounds half up by adding half the divisor. Example: 3*10/4 is 7.5, and (30+2)/4 gives 8.
        return ((value*mulVal)+(denomVal>>1))/denomVal;
    }

    /**
     * Nearest-neighbour resize that also turns opaque magenta pixels fully transparent.
     */
    private static Image scaleImage(Image image, int newWidth,int newHeight)
    {
        // OR-ing the sizes is negative when either is negative, since the sign bit survives.
        if((newWidth|newHeight) < 0)
            return Image.createImage(0, 0);

        int imgWidth = image.getWidth(), imgHeight = image.getHeight();
        int[] src = new int[imgWidth * imgHeight];
        int[] res = new int[newWidth * newHeight];
        image.getRGB(src, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        for(int x = 0; x < newWidth; x++)
        {
            for(int y = 0; y < newHeight; y++)
            {
                int srcY, srcX;
                // Rounding can land one past the last row when enlarging two times or more, hence
                // the clamp. Example: height 2 to 4 at y 3 gives (6+2)/4 = 2, clamped to 1.
                if((srcY = scaleValue(y, imgHeight, newHeight)) >= imgHeight)
                    srcY = imgHeight - 1;
                if((srcX = scaleValue(x, imgWidth, newWidth)) >= imgWidth)
                    srcX = imgWidth - 1;
                // The change is written into src itself, so repeated reads of that source pixel
                // also see 0.
                if(src[srcY * imgWidth + srcX] == 0xFFFF00FF)     // Magenta becomes fully transparent
                    src[srcY * imgWidth + srcX] = 0;
                res[y * newWidth + x] = src[srcY * imgWidth + srcX];
            }
        }

        // Built with alpha processing so the cleared pixels stay transparent.
        return Image.createRGBImage(res, newWidth, newHeight, true);
    }

    public static final String inputTable = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\\\u00a9\u00c0\u00c1\u00c2\u00c3\u00c8\u00c9\u00ca\u00cc\u00cd\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00dd\u0102\u0110\u0128\u0168\u01a0\u01af\u1ea0\u1ea2\u1ea4\u1ea6\u1ea8\u1eaa\u1eac\u1eae\u1eb0\u1eb2\u1eb4\u1eb6\u1eb8\u1eba\u1ebc\u1ebe\u1ec0\u1ec2\u1ec4\u1ec6\u1ec8\u1eca\u1ecc\u1ece\u1ed0\u1ed2\u1ed4\u1ed6\u1ed8\u1eda\u1edc\u1ede\u1ee0\u1ee2\u1ee4\u1ee6\u1ee8\u1eea\u1eec\u1eee\u1ef0\u1ef2\u1ef4\u1ef6\u1ef8\u2122";// Table for decode char to index

    static{
        inputTable.length();
    }

    /**
     * keyIconSizes holds a pair per key, read at letter*2 and letter*2+1, and keyIconFrames holds
     * animation frame counts. The key digit must be 0..4.
     */
    public static final int[] keyIconSizes = new int[]{3, 3, 6, 9, 3, 3, 6, 9, 3, 2}, keyIconFrames = new int[]{5, 1, 16, 1, 6}, keyIconOffsets = new int[]{0, 5, 0, 8, 0};

    /**
     * Returns a glyph's part index in list 0, or -1. Letters of either case map to 32 and up and
     * digits to 15 and up, the same positions inputTable gives '0' and 'A'. Example: 'c' gives 34
     * and '7' gives 22.
     */
    private static int charToIndex(char ch){
        int index = -1;

        if (ch >= 'A' && ch <= 'Z')
            index = (int) ch - 'A' + 32;
        else if (ch >= 'a' && ch <= 'z')
            index = (int) ch - 'a' + 32;
        else if (ch >= '0' && ch <= '9')
            index = (int) ch - '0' + 15;
        if (index == -1)            // Character not found in basic table ?
            index = inputTable.indexOf(ch);
        // Failing a direct match, a character 32 code points above a table entry and then one 1
        // above are mapped to that entry, covering lower-case forms of listed letters.
        if (index == -1)
            index = inputTable.indexOf(ch - 32);
        if (index == -1)                                    // Character still not found ?
            index = inputTable.indexOf(ch - 1);

        return index;
    }

    /**
     * textWidth and textHeight hold the last measureText result and are shared by all sprites;
     * spacing is the extra gap added to line height.
     */
    static int textWidth, textHeight;
    private int spacing = 4;

    /**
     * Sums glyph advances over the lineStart..lineEnd window, or the whole string when those are
     * -1; textHeight is taken from frame 3's height.
     */
    private int measureText(String text){
        textWidth = 0;
        textHeight = frameHeight[3] & 0xff;

        int pos, width = 0, advance, ch;
        int start = 0, end = text.length();

        if(lineStart >= 0)
            start = lineStart;
        if(lineEnd >= 0)
            end = lineEnd;

        for(pos = start; pos < end; pos++){
            ch = text.charAt(pos);
            if(ch == 0x7B || ch == 0x7D)          // Is color marker ?
                continue;               // Yes, skip it

            if(ch == 126){                         // Is keylist character ?
                pos++;                              // Skip key number
                // A key icon counts as twice frame 0's width, read as a signed byte here without &
                // 0xff.
                advance = frameWidth[0] * 2;
            } else if ((advance = charToIndex((char) ch)) == -1)  // Character not in font table ?
                advance = (frameWidth[0] & 0xff) - 1;
            else                                    // Character in font table
                advance = frameWidth[partData[advance << 2] & 0xff] & 0xff;

            width += advance;
        }

        // textWidth was reset to 0 above, so it ends equal to width unless width is negative.
        if(width > textWidth)
            textWidth = width;
        return width;
    }

    /**
     * The character window drawText and measureText use; -1 means the string's own start or end.
     */
    static int lineStart= -1, lineEnd= -1;

    /**
     * Lines with y outside -20..320 are skipped entirely.
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor){
        if(y < -20 || y > 320)
            return;

        // 43 is BOTTOM|RIGHT|VCENTER|HCENTER in MIDP Graphics, the anchors that need the text
        // measured first. Example: RIGHT with width 50 moves x left by 50.
        if((anchor & 43) != 0){
            measureText(text);
            if((anchor & 8) != 0)
                x -= textWidth;
            else if((anchor & 1) != 0)
                x -= textWidth >> 1;

            if((anchor & 32) != 0)
                y -= textHeight;
            else if((anchor & 2) != 0)
                y -= textHeight>>1;
        }

        int pos, ch, letter = 0;
        int start = 0, end = text.length();

        if(lineStart >= 0)
            start = lineStart;
        if(lineEnd >= 0)
            end = lineEnd;

        // Glyphs are drawn 6 pixels above y.
        y -= 6;

        for(pos = start; pos < end; pos++){
            // '{' switches to palette 2 only in game states 8, 6 and 31. '}' restores savedPalette,
            // which drawWrappedText sets.
            if((ch = text.charAt(pos)) == 123){                     // Is color marker ?
                if(GameCanvas.currentScreen == 8
                    || GameCanvas.currentScreen == 6
                    || GameCanvas.currentScreen == 31){
                    currentPalette = 2;
                }
            } else
            if(ch == 125)                                           // Is normal colour marker ?
                currentPalette = savedPalette;                          // Yes, reset last colour

            else if(ch == 126){                                     // Is keylist character ?
                // '~' is followed by a key digit. It draws record group letter of sprite 31,
                // animated by menuTick modulo that key's frame count.
                letter = text.charAt(++pos) - '0';                  // Get key number
                GameCanvas.spriteSets[31].drawFrameTransformed(g, letter, (GameCanvas.menuTick) % keyIconFrames[letter],   // Draw key sprite
                        x + keyIconOffsets[letter], y + (frameHeight[3] & 0xff) - keyIconSizes[(letter << 1) + 1],
                        0, 0, 0);

                // Advances past the icon. Example: key 2 adds frameWidth[0] + 6 + 0.
                x += frameWidth[0] + keyIconSizes[letter << 1] + keyIconOffsets[letter] / 2;
            }else if ((letter = charToIndex((char) ch)) == -1)
                x += (frameWidth[0] & 0xff) - 1;             // Character not in font table, draw blank space
            else{                                                   // Character in font table, draw it
                // Draws part letter of list 0 unflipped, so the part's own x and y offsets
                // position the glyph.
                drawPartScaled(g, 0, letter, x, y, 0, 0, 0);
                x += frameWidth[partData[letter << 2]  & 0xff] & 0xff;               // Move draw position to next character spot
            }
        }
    }

    /**
     * savedPalette is the colour '}' returns to; lineBreaks holds up to 200 break positions;
     * lastText caches the last wrapped string.
     */
    static int savedPalette;
    static int[] lineBreaks = new int[200];
    static int lineCount;
    static String lastText;

    /**
     * Fills lineBreaks with the positions ending each line, so line j runs from lineBreaks[j-1]+1
     * to lineBreaks[j]. The result is reused whenever text equals lastText, even if maxWidth
     * differs, and maxWidth <= 0 disables width breaks so only '^' splits lines.
     */
    public final void wrapText(String text, int maxWidth){
        if(lastText != null && lastText.equals(text))
            return;
        lastText = text;

        lineCount = 0;
        int breakCount = 0, lineChars = 0, lineWidth = 0;
        char c;
        int width = 0, textLen = text.length();

        for(int pos = 0; pos <= textLen; pos++){
            // A virtual space after the end lets the last word trigger a width check.
            c = pos < textLen ? text.charAt(pos) : ' ';

            // '^' forces a break only while the line still fits; on an overlong line it falls
            // through to the width break below.
            if(c == '^' && lineWidth <= maxWidth){                        // Force line break ?
                lineBreaks[breakCount++] = pos;
                lineWidth = lineChars = 0;
            }else if (maxWidth > 0
                    && ( c=='^' || c=='|' || c==' ' || (pos == textLen-1) )
                    && lineWidth > maxWidth){
                // An overlong line backs up to the last space or '^' since the previous break. If
                // none is found it breaks lineChars characters after that break.
                do
                    pos--;                      // Go back to last space
                while(text.charAt(pos) != ' ' && text.charAt(pos) != '^' && text.charAt(pos) != ' ' && pos>(breakCount>0?lineBreaks[breakCount-1] : 0));

                // With no space found, the break is placed lineChars characters after the previous
                // break.
                if(pos==(breakCount >0?lineBreaks[breakCount-1] : 0))
                    pos=(breakCount >0?lineBreaks[breakCount-1] : 0)+lineChars;
                lineBreaks[breakCount++] = pos;
                lineCount = breakCount;
                lineChars = lineWidth = 0;
            }else{
                // lineChars also counts colour markers, although they add no width.
                lineChars++;

                if(c == 123 || c == 125)        // Colour markers take no space
                    continue;
                if(c == 126){                   // Is keylist character ?
                    pos++;                      // Skip key number
                    width = frameWidth[0] * 2;
                }else if ((width = charToIndex((char) c)) == -1)
                    width = (frameWidth[0] & 0xFF)-1;
                else
                    width = frameWidth[partData[width<< 2]& 0xFF]&0xFF;
                lineWidth += width;
            }
        }

        // The end of the text always closes the last line.
        lineBreaks[breakCount++] = textLen;
        lineCount = breakCount;
        // The line count is also published to GameCanvas.
        GameCanvas.messageLinesLeft = lineCount;
    }

    final int drawWrappedText(Graphics g, String text, int x, int y, int anchor, int maxWidth, int startLine, int endLine){
        int lineHeight, j;
        // The leading '}' resets the palette to savedPalette at the start of drawing and shifts
        // every position by one, so the wrap cache is keyed on the prefixed text.
        text = "}"+text;
        wrapText(text, maxWidth);

        // Line height is frame 3's height plus spacing, adjusted for certain game screens.
        lineHeight = spacing + (frameHeight[3] & 0xff);
        if(GameCanvas.currentScreen == 20)
            lineHeight+=3;
        if(GameCanvas.currentScreen == 5 || GameCanvas.currentScreen == 9)
            lineHeight-=6;
        if(GameCanvas.currentScreen == 8)
            lineHeight-=5;
        if(GameCanvas.currentScreen == 32)
            lineHeight-=6;

        // Multiplication binds before the shift, so VCENTER raises by half the total height,
        // (lineHeight*(lineCount-1))>>1.
        if((anchor & 32) != 0)
            y -= lineHeight * (lineCount - 1);
        else if((anchor & 2) != 0)
            y -= lineHeight * (lineCount - 1) >> 1;

        // Remembered so '}' markers can return to the caller's palette.
        savedPalette = currentPalette;

        // Replays colour markers before startLine so a scrolled view starts in the right colour;
        // maxWidth is reused to hold each character.
        if(startLine > 0)
            for(j = 0; j<lineBreaks[startLine-1];j++){
                if((maxWidth = text.charAt(j))==123)
                    currentPalette = 2;
                else if(maxWidth==125)
                    currentPalette = savedPalette;
            }

        for(j = startLine; j < lineCount; j++){
            // Each line starts after the break character that ended the previous one.
            lineStart = j>0?lineBreaks[j-1]+1:0;
            lineEnd = lineBreaks[j];
            int lineY = y + (j - startLine)*(lineHeight);
            // On screen 20, lines in y 69..99 fade in and lines in 210..243 fade out through
            // GameCanvas.textRenderer. Example: y 84 gives alphaLevel 122 and y 227 gives 127.
            if(GameCanvas.currentScreen == 20){
                if(lineY<100&&lineY>=69){
                    GameCanvas.textRenderer.alphaFlag=true;
                    GameCanvas.textRenderer.alphaLevel = ((255*((((lineY-69))<<8)/31))>>8);
                }
                else if(lineY<244&&lineY>=210){
                    GameCanvas.textRenderer.alphaFlag=true;
                    GameCanvas.textRenderer.alphaLevel = ((65280-(255*((((lineY-210))<<8)/34)))>>8);
                }
            }
            System.out.println("xx: "+x);

            drawText(g, text, x, lineY, anchor);
            if(GameCanvas.currentScreen == 20)
                GameCanvas.textRenderer.alphaFlag=false;
            // With endLine set, drawing stops after endLine lines and returns y + j*lineHeight;
            // the window is reset so later drawText calls cover whole strings.
            if(endLine!=-1&&j-startLine>=endLine-1){
                lineStart=lineEnd=-1;
                return y+j*(lineHeight);
            }
        }

        lineStart = -1;
        lineEnd = -1;

        // Returns the y just below the last line.
        return y + lineCount * (lineHeight);
    }

    /**
     * Changes the given palette of group 0 only, skipping entries whose RGB is 0xFF00FF. The old
     * low byte becomes alpha and the RGB becomes tint, so 0xFF336699 with tint 0x123456 gives
     * 0x99123456. Images built earlier are unaffected.
     */
    static void applyTint(Sprite sprite, int palette, int tint){
        sprite.hasAlpha = true;
        int tintRgb = tint&0xffffff;
        for(int i = 0; i<sprite.palettes[0][palette].length; i++)
            if((sprite.palettes[0][palette][i]&0xffffff)!=0xff00ff)
                sprite.palettes[0][palette][i] = (sprite.palettes[0][palette][i] << 24) | tintRgb;
    }

    /**
     * ANDs each entry's alpha byte with the given alpha and keeps its RGB, skipping entries whose
     * RGB is 0xFF00FF. Example: 0xFF336699 with alpha 0x80 gives 0x80336699. Images built earlier
     * are unaffected.
     */
    static void applyAlpha(Sprite sprite, int palette, int alpha){
        sprite.hasAlpha = true;
        for(int i = 0; i<sprite.palettes[0][palette].length; i++)
            if((sprite.palettes[0][palette][i]&0xffffff)!=0xff00ff)
                sprite.palettes[0][palette][i] = sprite.palettes[0][palette][i] & ((alpha<<24)|0xffffff);
    }
}
