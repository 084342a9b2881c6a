package Taxi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font = ClipRect[] + Image + BitmapFont.canvas.
 *          ^-------^  ^-----       ^------------^
 *        regions in   PNG file   loads the image
 *              image
 */
public final class BitmapFont {
  /**
   * The pixel width of each charset character, in charset order.
   */
  private static int[] glyphWidths;
  private static String charset;
  Image image;
  static char fallbackChar = '0';
  public static TaxiCanvas canvas = null;          // канвас игры, через который грузится картинка шрифта
  public ClipRect clip = new ClipRect();
  /**
   * Maps an Integer page number to char[] text; null until loadStrings runs and after clearCache.
   */
  private static Hashtable cache; // кэшированные содержимые всех страниц 

  /**
   * <ul>
   * <li>Обозначает все символы, <i>на которые есть глифы</i>, которые <i>необходимо печатать</i> и сколько 
   * занимает ширины каждый из них.  
   */
  public final void setCharset(String cs, ClipRect[] rs) {
    // Найти глиф для fallbackChar
    int fbi = charToIndex(fallbackChar, true);
    // rs must hold a glyph at fallbackChar's index; its height becomes the line height for all
    // text.
    TaxiCanvas.lineHeight = rs[fbi].height;

    charset = cs; // выучить все символы, на которые есть спрайты

    // учитываем поправку ширины для каждого символа
    glyphWidths = new int[charset.length()];
    for (int i=0; i<charset.length(); i++) {
      char c = charset.charAt(i);
      int ci = charToIndex(c, true);
      // Characters with no glyph take the width of fallbackChar's glyph.
      if (ci<0) c = fallbackChar;
      ci = charToIndex(c, true);
      glyphWidths[i] = rs[ci].width;
    }
  }

  final void init() { loadImage(); }
  
  public final void loadImage() {
   image = canvas.loadImage("/ingame.png"); // загружаем картинку с письменами
  }
  
  /**
   * If inputMin exceeds inputMax, inputMin is returned.
   */
  public final int clamp(int original, int inputMin, int inputMax) {
	  int output = original;
	  if( output > inputMax ) {
	    output = inputMax; // если аутпут больше макс.инпута, присвоим ему макс.инпут
	  }
	  if( output < inputMin ) {
	    output = inputMin; // если аутпут меньше мин.инпута, -|-
	  }
	  return output;
  }

  // рисуем глиф с номером sprite в точке (x, y)
  final void drawRegion(Graphics g, int sprite, int x, int y) {
    // The region comes from TaxiCanvas.sprites; the rects passed to drawText only set the vertical
    // offset.
    final ClipRect r = TaxiCanvas.sprites[sprite]; // область глифа в картинке
    this.drawRegion(g, image, x, y, r.x, r.y, r.width, r.height);
  }

  // clip && draw: x, y - позиция на экране; ax, ay, aw, ah - область в картинке
  final void drawRegion(final Graphics g, final Image image, final int x, final int y, final int ax, final int ay, final int aw, final int ah) {
	    int xx = x;
	    int yy = y;
	    int ah_ = ah; // копируем в лок.перем.
	    int aw_ = aw;

	    // Example: clip.x 10, x 5, aw 20: the region ends at 25, so it starts at 10 with width 15.
	    if ( x < clip.x ) { // левый край левее clipRect
	      int newaw_ = aw_ + x;
	      if ( newaw_ <= clip.x ) return; // целиком левее clipRect
	      xx = clip.x;
	      aw_ = newaw_ - xx;
	    }
	    
	    if ( y < clip.y ) { // верхний край выше clipRect
	      int newah_ = ah_ + y;
	      if ( newah_ <= clip.y ) return; // целиком выше clipRect
	      yy = clip.y;
	      ah_ = newah_ - yy;
	    }

        // Right and bottom edges are trimmed after the left and top ones, so the sizes use the
        // shifted start.
        if ( yy + ah_ >= clip.y + clip.height ) {
          ah_ = clip.y + clip.height - yy; // урезаем высоту по нижнему краю clipRect
        }
          
        if ( xx + aw_ >= clip.x + clip.width ) {
          aw_ = clip.x + clip.width - xx; // урезаем ширину по правому краю clipRect
        }
          
        // A start at or past the right or bottom edge would leave a zero or negative size.
        if ( xx >= clip.x + clip.width ) return;        
        if ( yy >= clip.y + clip.height) return;

	    // g keeps this clip after return; later drawing on g must set its own.
	    g.setClip(xx, yy, aw_, ah_); // видимая часть области

        // картинка сдвигается так, чтобы нужная область попала в (x, y)
	    g.drawImage(image, x - ax, y - ay, Graphics.TOP|Graphics.LEFT);
	  }

  /**
   * Turns the sparse index-to-ClipRect table for imagePath into an array indexed by glyph number;
   * missing indices stay null, and an empty table gives a one-element array holding null.
   */
  public final ClipRect[] loadGlyphs(String imagePath) {
    // Вычисляем размеры массива из неплотного Hashtable, получаем максимальный индекс
    int maxValue = 0;
    
    Hashtable subRects = (Hashtable) TaxiCanvas.pageTables.get(imagePath);
    for (Enumeration e = subRects.keys(); e.hasMoreElements();) {
      int key = ((Integer)e.nextElement()).intValue();
      if (key>maxValue) maxValue = key;
    }

    // Создаем массив максимального размера и наполняем его существующими элементами
    ClipRect[] rects=new ClipRect[maxValue+1];

    for (Enumeration e = subRects.keys(); e.hasMoreElements();) {
      Integer key = ((Integer)e.nextElement());
      rects[key.intValue()] = (ClipRect) subRects.get(key);
    }
    
    return rects;
  }

  // читает int, записанный в порядке little endian
  public final int readInt(DataInputStream dis) throws IOException {
    final int i = dis.readInt();
    // Reverses byte order. Example: bytes 01 00 00 00 read as 0x01000000 and return 1.
    return (0x000000ff&i)<<24 | (0x0000ff00&i)<<8 | (0x00ff0000&i)>>8 | (0xff000000&i)>>>24;
  }
  
  // Читает строку: длина (little endian int), затем байты
  public final String readString(DataInputStream dis) throws IOException {
    final byte byteBuf[] = new byte[readInt(dis)];
    for (int i=0; i!=byteBuf.length; ++i) byteBuf[i] = dis.readByte();
    // Bytes are decoded with the platform default encoding.
    return new String(byteBuf);
  }

  /**
   * Тут-то и рисуется весь текст, начиная с левой верхней позиции; глифы ищутся в ClipRect[] rects
   * @param g
   * @param x0
   * @param y
   * @param rects
   * @param string
   * @param hardSearch
   */
  final void drawText(final Graphics g, final int x0, int y, final ClipRect[] rects, final String string, boolean hardSearch) {
    // Nothing is drawn until setCharset has filled glyphWidths.
    if (null==glyphWidths) return;
    int x=x0;
    if (string.length()>0) {
      // Shorter glyphs are shifted down by their height difference from fallbackChar's glyph, so
      // all rest on one baseline.
      int normalHeight = rects[charToIndex(fallbackChar, true)].height;
      ClipRect r; 
      for (int j=0; j!=string.length(); ++j) {
        char currentChar = string.charAt(j);
        switch(currentChar) {
        case '\n':
          x = x0;
          // Lines are lineHeight plus one pixel apart.
          y += TaxiCanvas.lineHeight + 1;
          break;
        default:
          final int index = this.charToIndex(currentChar, hardSearch);
          if (index != -1) {
            r = rects[index];

            int fallbackHeightY = 0;
            // Characters with no glyph number or no region are not drawn but still advance x.
            if (r != null) {
              fallbackHeightY = normalHeight - r.height;
              // These glyphs sit one pixel lower still.
              if (currentChar=='ç' || currentChar=='Ç' || currentChar=='ß') ++fallbackHeightY;
              drawRegion(g, index, x, y + fallbackHeightY - 1);
            }
          }
          if (-1!=charset.indexOf(currentChar)) {
            // Each character advances its width plus a one-pixel gap, the same rule as
            // measureWidth and wrapText.
            x += getCharWidth(charset.indexOf(currentChar)) + 1;
          } else {
            x += getCharWidth(charset.indexOf(fallbackChar)) + 1;
          }
        }
      }
    }
  }

/**
 * Завернуть заданную строку в соответствии с заданной шириной.
 * 
 * @param text
 *        разбиваемый текст
 * @param maxWidth
 *        максимальная ширина текстовой строки
 * @return Массив Строк
 */
  final String[] wrapText(String text, int maxWidth) {
    // Returns lines no wider than maxWidth, measured as in measureWidth; empty text gives an empty
    // array.
    int textLen = text.length();
    if ( 0 == textLen ) return new String[0];

    int lastChar;
    Vector vStr = new Vector();
    StringBuffer curString = new StringBuffer();
    StringBuffer buffer = new StringBuffer();
    int i = 0;
    while ( i != textLen ) {
      boolean nextString = false;
      int curWidth = 0;
      // lastChar marks the end of the last piece that fit; on overflow, scanning resumes there on
      // a new line.
      lastChar = i;
      curString.delete(0, curString.toString().length());
      
      while ( ( false == nextString ) && ( i != textLen ) ) {
        // проверяем - пробел это или нет, и обрабатываем соответственно
        buffer.delete(0, buffer.toString().length()); // clear
        int bufferWidth = 0;
        
        // Runs of spaces and tabs become spaces but are measured by their own characters.
        if ( ' ' == text.charAt(i) || '\t' == text.charAt(i)) {
          // вытаскиваем пробелы и отступы
          while ( ( ( i != textLen ) 
              && ( text.charAt(i) == ' ' || '\t' == text.charAt(i)) ) ) {
            buffer.append(' ');
            bufferWidth += getCharWidth(charset.indexOf(text.charAt(i))) + 1;
            ++i;
          }
        } else {
          // вытаскиваем слово
          while ( ( ( i != textLen )
                    && ( text.charAt(i) != ' ' )
                    && ( text.charAt(i) != '\n' )
                    && ( text.charAt(i) != '\t' ) ) ) {
            buffer.append(text.charAt(i));
            bufferWidth += getCharWidth(charset.indexOf(text.charAt(i))) + 1;
            ++i;
          }
        }
        
        // проверяем, помещается ли слово
        if ( ( ( curWidth + bufferWidth ) <= maxWidth ) ) {
          // Слово поместится в текущую строку ?
          if ( ( 0 != curString.length() ) // Игнорируем пробелы в начале строки.
              || ( ( buffer.length() > 0 ) 
            	 && ( (buffer.charAt(0) != ' ') && (buffer.charAt(0) != '\t') ) ) ) {
            curString.append(buffer);
            curWidth += bufferWidth;
            lastChar = i;
          }
          // переход на новую строку, если дальше символ \n
          if ( ( 0 != textLen ) 
               && ( i != textLen )
               && ( text.charAt(i) == '\n' ) ) {
            // An explicit newline ends the line even if more text would fit.
            ++i; // Игнорировать указатель Новой Строки в тексте.
            nextString = true;
          }
        } else {
          // A word wider than maxWidth on an empty line is kept whole and overflows; rewinding to
          // lastChar here would never advance.
          if ( ( curString.toString().length() == 0 )
               && ( bufferWidth > maxWidth ) ) {
            curString.append(buffer.toString());
            nextString = true; // текущее слово > maxWidth, вместите его как часть текущей строки.
          } else {
            // Очевидно, что слово(а),
            // скорее всего, не подходит под текущую строку. Перейти
            // на новую строку с предыдущей позиции в тексте.
            nextString = true;
            i = lastChar;
          }
        }
      }
            	
      // Trimming removes trailing whitespace, which was still counted in the line's width.
      vStr.addElement(curString.toString().trim()); // добавить текущую строку как эл-т вектора
    }
    
    String[] strings = new String[vStr.size()];
    for (int j = 0; j < vStr.size(); ++j) {
      strings[j] = (String) vStr.elementAt(j);
    }
    return strings;
  }
  
  // Рассчитываем ширину строки в пикселях (с промежутком в 1 после каждого символа).
  final int measureWidth(String string) {
    int strLength = string.length();
    int strWidth = 0;
    for (int i = 0; i < strLength; ++i) {
      strWidth += getCharWidth(charset.indexOf(string.charAt(i))) + 1;
    }
    return strWidth;
  }
  
  // ширина символа по его индексу в charset; для неизвестных - ширина fallbackChar
  private final int getCharWidth(int charIndex) {
    // Index -1, for characters outside charset, gets fallbackChar's width.
    return (charIndex < glyphWidths.length && charIndex >= 0) 
      ? glyphWidths[charIndex]
      : glyphWidths[charset.indexOf(fallbackChar)];
  }  
  
  // номер глифа для символа или -1, если глифа нет
  public final int charToIndex(char ch, boolean hard) {
    // Returns the glyph number in the font image, or -1. 'ё' and 'Ё' share the glyphs of 'е' and
    // 'Е'; only a few Latin letters are mapped.
    if (ch == 'а') {
      return 88;
    }
    if (ch == 'б') {
      return 89;
    }
    if (ch == 'в') {
      return 90;
    }
    if (ch == 'г') {
      return 91;
    }
    if (ch == 'д') {
      return 92;
    }
    if (ch == 'е') {
      return 93;
    }
    if (ch == 'ё') {
      return 93;
    }
    if (ch == 'ж') {
      return 94;
    }
    if (ch == 'з') {
      return 95;
    }
    if (ch == 'и') {
      return 96;
    }
    if (ch == 'й') {
      return 97;
    }
    if (ch == 'к') {
      return 98;
    }
    if (ch == 'л') {
      return 99;
    }
    if (ch == 'м') {
      return 100;
    }
    if (ch == 'н') {
      return 101;
    }
    if (ch == 'о') {
      return 102;
    }
    if (ch == 'п') {
      return 103;
    }
    if (ch == 'р') {
      return 104;
    }
    if (ch == 'с') {
      return 105;
    }
    if (ch == 'т') {
      return 106;
    }
    if (ch == 'у') {
      return 107;
    }
    if (ch == 'ф') {
      return 108;
    }
    if (ch == 'х') {
      return 109;
    }
    if (ch == 'ц') {
      return 110;
    }
    if (ch == 'ч') {
      return 111;
    }
    if (ch == 'ш') {
      return 112;
    }
    if (ch == 'щ') {
      return 113;
    }
    if (ch == 'ы') {
      return 114;
    }
    if( ch == 'ъ') {
      return 115;
    }
    if (ch == 'ь') {
      return 116;
    }
    if (ch == 'э') {
      return 117;
    }
    if (ch == 'ю') {
      return 118;
    }
    if (ch == 'я') {
      return 119;
    }
    if (ch == '$') {
      return 73;
    }
    if (ch == '\'') {
      return 74;
    }
    if (ch == '`') {
      return 75;
    }
    if (ch == '=') {
      return 76;
    }
    if (ch == '№') {
      return 77;
    }

    if (ch == 'А') {
      return 41;
    }
    if (ch == 'Б') {
      return 42;
    }
    if (ch == 'В') {
      return 43;
    }
    if (ch == 'Г') {
      return 44;
    }
    if (ch == 'Д') {
      return 45;
    }
    if (ch == 'Е') {
      return 46;
    }
    if (ch == 'Ё') {
      return 46;
    }
    if (ch == 'Ж') { 
      return 47;
    }
    if (ch == 'З') {
      return 48;
    }
    if (ch == 'И') {
      return 49;
    }
    if (ch == 'Й') {
      return 50;
    }
    if (ch == 'К') {
      return 51;
    }
    if (ch == 'Л') {
      return 52;
    }
    if (ch == 'М') {
      return 53;
    }
    if (ch == 'Н') {
      return 54;
    }
    if (ch == 'О') {
      return 55;
    }
    if (ch == 'П') {
      return 56;
    }
    if (ch == 'Р') {
      return 57;
    }
    if (ch == 'С') {
      return 58;
    }
    if (ch == 'Т') {
      return 59;
    }
    if (ch == 'У') {
      return 60;
    }
    if (ch == 'Ф') {
      return 61;
    }
    if (ch == 'Х') {
      return 62;
    }
    if (ch == 'Ц') {
      return 63;
    }
    if (ch == 'Ч') {
      return 64;
    }
    if (ch == 'Ш') {
      return 65;
    }
    if (( ch == 'Щ')) {
      return 66;
    }
    if (ch == 'Ы') {
      return 67;
    }
    if( ch == 'Ъ') {
      return 68;
    }
    if (ch == 'Ь') {
      return 69;
    }
    if (ch == 'Э') {
      return 70;
    }
    if (ch == 'Ю') {
      return 71;
    }
    if (ch == 'Я') {
      return 72;
    }

    // знаки препинания и цифры
    if (ch == '.') {
      return 120;
    }
    if (ch == ';') {
      return 121;
    }
    if (ch == ',') {
      return 122;
    }
    if (ch == '!') {
      return 123;
    }
    if (ch == '?') {
      return 124;
    }
    if (ch == '\"') {
      return 125;
    }
    if (ch == '-') {
      return 127;
    }
    if (ch == '#') {
      return 128;
    }
    if (ch == '*') {
      return 129;
    }
    if (ch == ':') {
      return 130;
    }
    if (ch == '+') {
      return 131;
    }
    if (ch == '1') {
      return 132;
    }
    if (ch == '2') {
      return 133;
    }
    if (ch == '3') {
      return 134;
    }
    if (ch == '4') {
      return 135;
    }
    if (ch == '5') {
      return 136;
    }
    if (ch == '6') {
      return 137;
    }
    if (ch == '7') {
      return 138;
    }
    if (ch == '8') {
      return 139;
    }
    if (ch == '9') {
      return 140;
    }
    if (ch == '0') {
      return 141;
    }
    if (ch == '[') {
      return 142;
    }
    if (ch == ']') {
      return 143;
    }
    if (ch == '/') {
      return 144;
    }
    if (ch == '(') {
      return 145;
    }
    if (ch == ')') {
      return 146;
    }
    
    // латинские буквы
    if(ch == 'c') {
      return 207;
    } else if(ch=='r') {
      return 222;
    } else if(ch=='e') {
      return 209;
    } else if(ch=='n') {
      return 218;
    } else if(ch=='t') {
      return 224;
    } else if(ch=='i') {
      return 213;
    } else if(ch=='m') {
      return 217;
    } else if(ch=='p') {
      return 220;
    } else if(ch=='a') {
      return 205;
    } else if(ch=='s') {
      return 223;
    } else if(ch=='l') {
      return 216;
    } else if(ch=='d') {
      return 208;
    } else if(ch=='S') {
      return 197;
    }
    return -1;
  }
  
  /**
   * Загрузить содержимое файла со страницами
   * <ul>
   * <li>Загружаем текстовый файл со страницами и кэшируем их
   * 
   * @return количество загруженных страниц
   * 
   */
  static final int loadStrings(String path) {
    // The previous cache is dropped first; a missing resource or read error returns 0.
    clearCache();
    cache = new Hashtable();
    InputStream is = null;
    int loaded = 0; // количество загруженных страниц
    try {
      is = Class.forName("java.lang.Object").getResourceAsStream( path );
      loaded = parseSections(BitmapFont.readChars(is));
      is.close();
    } catch (Exception ex) { }
    return loaded; 
  }
  
  /**
   * Читает из потока 16-битные символы (little endian), пропустив первые два байта,
   * и возвращает их массивом.
   */
  private static final char[] readChars(InputStream stream) throws IOException {
    StringBuffer s = new StringBuffer();
	int c;
	// Skips the first two bytes; the rest is read as UTF-16 little-endian pairs, low byte first.
	stream.read();
	stream.read();
    for (; (c = stream.read()) != -1; s.append((char)(c | (stream.read()<<8))));
    return s.toString().toCharArray();
  }
  
  /**
   * <ul>
   * <li>Разбираем текст на страницы вида "[номер]текст" и кэшируем их.
   * <li>Метод убирает символы \r.
   * <li>Метод заменяет "[[" на "[".
   * @param source
   * @return количество разобранных страниц
   */
  private static final int parseSections(final char[] source) {
    int loaded = 0;
    Integer key = null;
    StringBuffer page = new StringBuffer(); // буфер текста текущей страницы
    try {

    // цикл разбора текста по страницам
    for (int pos=0; pos<source.length; ++pos) { 
      // Example: "[1]Hi\n[2]Yo" stores page 1 as "Hi" and page 2 as "Yo" and returns 2.
      if ( source[pos]=='[' && source[pos+1]!='[' ) { // начало новой страницы
        if (null!=key) {
          // записываем, только в том случае если ключ уже записан(!). Т.е. не для самой первой группы

          if (page.charAt(page.length()-1)=='\n') page.deleteCharAt(page.length()-1); // trim
          cache.put(key, page.toString().toCharArray()); // заносим 1)key 2)страницу

          key = null; // обнуляем ключ для следующей страницы
          
          loaded++; // количество загруженных страниц
        }
        page = new StringBuffer(); // текст до заголовка в страницу не входит
        
        // ищем конец номера страницы
        for (int c=pos+1; c<source.length; ++c) {
          if (source[c]==']') { // найден конец текущего ключа...
            String keyName = new String(source, pos+1, c-pos-1); // выуживаем его имя

            // A non-numeric header throws, and parsing stops with the count so far.
            key = Integer.valueOf( keyName ); // и преобразовываем его в int
            // Lands on the first text character, which the checks below take in this same pass.
            pos = c+1; // пропускаем все до следующего
            break; // встретившийся символ ']'
          }
        }
      }
      if ( source[pos]=='['&&source[pos+1]=='[' ) { // [[
        // "[[" yields one literal '[' and does not start a page.
        ++pos; // пропускаем первую квадратную скобку
      }
      if (source[pos] != '\r') { // ТОЛЬКО в том случае если текущий символ НЕ carriage return:
        page.append(source[pos]); // заносим в текущей символ в buffer
      }
    } // for
    // Text with no header leaves key null; Hashtable rejects a null key and 0 is returned.
    cache.put(key, page.toString().toCharArray()); // кэшируем последнюю страницу
    
    return loaded + 1; // +1 за последнюю страницу
    } catch (Exception ex ) { }
    return loaded;
  }
  
  /**
   * <ul>
   * <li>Сброс кэша, чтобы его забрал сборщик мусора.
   * 
   */
  static final void clearCache() {
    // After this, loadStrings must run before getText or getChars.
    cache = null;
  }
  
  /**
   * <ul>
   * <li>Получить страницу в виде строки
   * @param pageNumber Номер страницы.
   * @param remove Удалить ли страницу из кэша.
   * @return Страница или null, если её нет в кэше.
   */
  static final String getText(int pageNumber, boolean remove) {
    char[] chars = null;
    return (null!=(chars=getChars(pageNumber, remove))) ? new String(chars) : null;
  }
  
  /**
   * <ul>
   * <li>Извлечение страницы в виде char[]
   * @param pageNumber Номер страницы.
   * @param remove Удалить ли страницу из кэша.
   * @return Страница или null, если её нет в кэше.
   */
  static final char[] getChars(int pageNumber, boolean remove) {
    final Integer key = new Integer(pageNumber);
    final char[] chars = (char[]) cache.get(key);
    // With remove, a second read of the same page returns null.
    if (remove) cache.remove(key);
    return chars;
  }
}
