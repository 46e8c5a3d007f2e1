-- eTeacher's bundled database, built by: sqlite3 <assets>/eTeacher.db < src/main/sql/eTeacher.sql
-- DBHelper copies it on first start and replaces it when the `version` asset holds a number
-- greater than the installed DBVersion (keeping progress, marks and purchases), so raise both
-- together. Localized columns: base name (English) + `PL`. DBSelect picks them up by prefix
-- (Description*, About*, Instruction*), so no other column may start with those words.
.bail on

-- SQLiteOpenHelper's version (1): the helper then finds nothing to create or upgrade.
PRAGMA user_version = 1;

BEGIN TRANSACTION;

DROP TABLE IF EXISTS android_metadata;
DROP TABLE IF EXISTS ETeacher;
DROP TABLE IF EXISTS Types;
DROP TABLE IF EXISTS Difficulties;
DROP TABLE IF EXISTS Marks;
DROP TABLE IF EXISTS Sounds;
DROP TABLE IF EXISTS Instructions;
DROP TABLE IF EXISTS Courses;
DROP TABLE IF EXISTS Drills;
DROP TABLE IF EXISTS Questions;
DROP TABLE IF EXISTS Answers;

-- The locale table Android keeps in every database it opens read-write.
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- One row of settings and the learner's purchase state.
CREATE TABLE ETeacher (
  DBVersion           INTEGER NOT NULL,  -- DBHelper writes the `version` asset's number here
  ShowRateRequest     INTEGER NOT NULL,  -- non-zero: the main menu asks for a rating
  AllPurchased        INTEGER NOT NULL,  -- 0 no, 1 yes, 2 pending
  PurchaseInfoUpdated INTEGER NOT NULL   -- 1 once purchases were restored from billing
);

-- Drill types; each has <Name>Activity and icons/types/<Name><difficulty>.png.
CREATE TABLE Types (
  Name        TEXT PRIMARY KEY,  -- MLT, LMC, MPD, PMD, WPD, DIC, STM, WRD
  Description TEXT NOT NULL,     -- shown in the types list and the about table
  MarkInfo    TEXT NOT NULL,     -- percent needed for mark 2; the rest up to 100 % is split
                                 -- evenly over marks 3..6 (QuestionActivity.calcTestMark)
  About       TEXT NOT NULL,
  AboutPL     TEXT NOT NULL
);

CREATE TABLE Difficulties (
  DifficultyID INTEGER PRIMARY KEY,  -- 1..3, icons/difficulties/Difficulty<id>.png
  Description  TEXT NOT NULL,
  ColorHex     TEXT NOT NULL,
  About        TEXT NOT NULL,
  AboutPL      TEXT NOT NULL
);

-- Test marks: 0 = no mark, 1..6 the school scale. calcTestMark reaches (rows - 1) at most.
CREATE TABLE Marks (
  MarkID        INTEGER PRIMARY KEY,
  Description   TEXT NOT NULL,
  DescriptionPL TEXT NOT NULL,
  ColorHex      TEXT NOT NULL
);

-- Types asked for: good, wrong, funny_good, funny_wrong, drillEnd, drillStop, mark_1..mark_6.
CREATE TABLE Sounds (
  SoundID     INTEGER PRIMARY KEY,
  Type        TEXT NOT NULL,
  Description TEXT NOT NULL,
  Path        TEXT NOT NULL,
  Level       INTEGER NOT NULL
);

-- Joined to Drills on Drills.Instruction = InstructionENG.
CREATE TABLE Instructions (
  InstructionENG TEXT PRIMARY KEY,
  InstructionPL  TEXT NOT NULL,
  Wave           TEXT              -- played when the drill opens, under sounds/
);

-- icons/courses/Course<id>.png; a download fetches <CourseID>.zip.
CREATE TABLE Courses (
  CourseID      INTEGER PRIMARY KEY,
  Name          TEXT NOT NULL,
  Author        TEXT NOT NULL,
  Description   TEXT NOT NULL,
  DescriptionPL TEXT NOT NULL,
  Purchased     INTEGER NOT NULL DEFAULT 0,
  CourseType    INTEGER NOT NULL
);

CREATE TABLE Drills (
  DrillID       INTEGER PRIMARY KEY,
  CourseID      INTEGER NOT NULL REFERENCES Courses (CourseID),
  OrderNo       INTEGER NOT NULL,  -- list order: CourseID * 100 + place in the course
  TypeName      TEXT NOT NULL REFERENCES Types (Name),
  Free          INTEGER NOT NULL,  -- 1: open without buying the course
  Difficulty    INTEGER NOT NULL REFERENCES Difficulties (DifficultyID),
  Description   TEXT NOT NULL,
  DescriptionPL TEXT NOT NULL,
  Instruction   TEXT NOT NULL REFERENCES Instructions (InstructionENG),
  Questions     INTEGER NOT NULL,  -- number of its questions
  Completed     INTEGER NOT NULL DEFAULT 0,
  TestMark      INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE Questions (
  DrillID       INTEGER NOT NULL REFERENCES Drills (DrillID),
  QuestionID    INTEGER NOT NULL,
  Question      TEXT NOT NULL,
  CorrectAnswer TEXT NOT NULL,
  Wave          TEXT,
  Picture       TEXT,
  PRIMARY KEY (DrillID, QuestionID)
);

CREATE TABLE Answers (
  DrillID    INTEGER NOT NULL,
  QuestionID INTEGER NOT NULL,
  AnswerID   INTEGER NOT NULL,
  Answer     TEXT NOT NULL,
  Wave       TEXT,
  Picture    TEXT,
  PRIMARY KEY (DrillID, QuestionID, AnswerID),
  FOREIGN KEY (DrillID, QuestionID) REFERENCES Questions (DrillID, QuestionID)
);

-- ---------------------------------------------------------------- data

INSERT INTO ETeacher (DBVersion, ShowRateRequest, AllPurchased, PurchaseInfoUpdated) VALUES
  (1, 1, 0, 0);

INSERT INTO Types (Name, Description, MarkInfo, About, AboutPL) VALUES
  ('DIC', 'Dictation', '40', 'Listen to a word or a sentence and write it down.', 'Posłuchaj słowa lub zdania i zapisz je.'),
  ('LMC', 'Listening: choose the answer', '60', 'Listen to a recording and choose what you heard from four answers.', 'Posłuchaj nagrania i wybierz spośród czterech odpowiedzi to, co usłyszałeś.'),
  ('MLT', 'Multiple choice', '60', 'Read a question and choose the correct answer from four.', 'Przeczytaj pytanie i wybierz poprawną odpowiedź spośród czterech.'),
  ('MPD', 'Picture: choose the word', '60', 'Look at a picture and choose the word that matches it.', 'Spójrz na obrazek i wybierz pasujące do niego słowo.'),
  ('PMD', 'Pictures: match the words', '50', 'Drag each word onto the picture it names.', 'Przeciągnij każde słowo na pasujący do niego obrazek.'),
  ('STM', 'Complete the sentence', '50', 'Choose the missing words of a sentence from the lists.', 'Wybierz z list brakujące słowa w zdaniu.'),
  ('WPD', 'Picture: write the word', '40', 'Look at a picture and type its English name.', 'Spójrz na obrazek i wpisz po angielsku, co przedstawia.'),
  ('WRD', 'Word order', '50', 'Drag the words to build a correct sentence.', 'Przeciągnij słowa, aby ułożyć poprawne zdanie.');

INSERT INTO Difficulties (DifficultyID, Description, ColorHex, About, AboutPL) VALUES
  (1, 'Easy', '#2E9E2E', 'Easy: single words and very short sentences.', 'Łatwe: pojedyncze słowa i bardzo krótkie zdania.'),
  (2, 'Medium', '#E08A00', 'Medium: everyday phrases and basic grammar.', 'Średnie: codzienne zwroty i podstawowa gramatyka.'),
  (3, 'Hard', '#D02020', 'Hard: longer sentences and more grammar.', 'Trudne: dłuższe zdania i więcej gramatyki.');

INSERT INTO Marks (MarkID, Description, DescriptionPL, ColorHex) VALUES
  (0, 'no mark', 'brak oceny', '#808080'),
  (1, 'fail', 'niedostateczny', '#D00000'),
  (2, 'poor', 'dopuszczający', '#E06000'),
  (3, 'satisfactory', 'dostateczny', '#C09000'),
  (4, 'good', 'dobry', '#6AA000'),
  (5, 'very good', 'bardzo dobry', '#2E9E2E'),
  (6, 'excellent', 'celujący', '#0060D0');

-- Sounds: Path is relative to sounds/ (assets, or the files dir after a course download).
-- good/wrong are picked with Level <= the drill's difficulty; Description is the feedback text.
INSERT INTO Sounds (SoundID, Type, Description, Path, Level) VALUES
  (1, 'good', 'Good!', 'feedback/good_1.wav', 1),
  (2, 'good', 'Well done!', 'feedback/good_2.wav', 1),
  (3, 'good', 'Great job!', 'feedback/good_3.wav', 2),
  (4, 'good', 'Excellent!', 'feedback/good_4.wav', 3),
  (5, 'wrong', 'Wrong.', 'feedback/wrong_1.wav', 1),
  (6, 'wrong', 'Not quite.', 'feedback/wrong_2.wav', 1),
  (7, 'wrong', 'Sorry, that''s not right.', 'feedback/wrong_3.wav', 2),
  (8, 'wrong', 'That''s not correct.', 'feedback/wrong_4.wav', 3),
  (9, 'funny_good', 'Yippee!', 'funny/yippee.wav', 1),
  (10, 'funny_good', 'Woo-hoo!', 'funny/woohoo.wav', 1),
  (11, 'funny_wrong', 'Oh no!', 'funny/oh_no.wav', 1),
  (12, 'funny_wrong', 'Uh-oh!', 'funny/uh_oh.wav', 1),
  (13, 'drillEnd', 'Well done! You have finished the drill.', 'feedback/drill_end.wav', 1),
  (14, 'drillStop', 'Do you really want to stop?', 'feedback/drill_stop.wav', 1),
  (15, 'mark_1', 'Your mark: fail.', 'marks/mark_1.wav', 1),
  (16, 'mark_2', 'Your mark: poor.', 'marks/mark_2.wav', 1),
  (17, 'mark_3', 'Your mark: satisfactory.', 'marks/mark_3.wav', 1),
  (18, 'mark_4', 'Your mark: good.', 'marks/mark_4.wav', 1),
  (19, 'mark_5', 'Your mark: very good.', 'marks/mark_5.wav', 1),
  (20, 'mark_6', 'Your mark: excellent.', 'marks/mark_6.wav', 1);

-- One instruction per drill type; Drills.Instruction repeats InstructionENG (the join key).
INSERT INTO Instructions (InstructionENG, InstructionPL, Wave) VALUES
  ('Read the question and choose the correct answer.', 'Przeczytaj pytanie i wybierz poprawną odpowiedź.', 'instructions/mlt.wav'),
  ('Listen and choose the correct answer. Tap the question to listen again.', 'Posłuchaj i wybierz poprawną odpowiedź. Dotknij pytania, aby posłuchać jeszcze raz.', 'instructions/lmc.wav'),
  ('Look at the picture and choose the correct word.', 'Spójrz na obrazek i wybierz właściwe słowo.', 'instructions/mpd.wav'),
  ('Drag each word to the matching picture.', 'Przeciągnij każde słowo do pasującego obrazka.', 'instructions/pmd.wav'),
  ('Look at the picture and write the word in English.', 'Spójrz na obrazek i napisz słowo po angielsku.', 'instructions/wpd.wav'),
  ('Listen and write what you hear.', 'Posłuchaj i napisz, co słyszysz.', 'instructions/dic.wav'),
  ('Choose the correct words to complete the sentence.', 'Wybierz właściwe słowa, aby uzupełnić zdanie.', 'instructions/stm.wav'),
  ('Put the words in the correct order.', 'Ułóż słowa we właściwej kolejności.', 'instructions/wrd.wav');

-- CourseType: 0 = by topic, 1 = by level. Purchased: 0 = no, 1 = yes, 2 = pending.
-- Course 4's media (paths starting animals/) are not in the assets: the drills download 4.zip.
INSERT INTO Courses (CourseID, Name, Author, Description, DescriptionPL, Purchased, CourseType) VALUES
  (1, 'Beginner', 'Torlelio Labs', 'Level A1: first steps', 'Poziom A1: pierwsze kroki', 0, 1),
  (2, 'Elementary', 'Torlelio Labs', 'Level A2: everyday English', 'Poziom A2: angielski na co dzień', 0, 1),
  (3, 'Food and Drink', 'Torlelio Labs', 'Fruit, vegetables, the kitchen and the restaurant', 'Owoce, warzywa, kuchnia i restauracja', 0, 0),
  (4, 'Animals', 'Torlelio Labs', 'Pets, farm animals and wild animals', 'Zwierzęta domowe, gospodarskie i dzikie', 0, 0);

INSERT INTO Drills (DrillID, CourseID, OrderNo, TypeName, Free, Difficulty, Description, DescriptionPL, Instruction, Questions, Completed, TestMark) VALUES
  (1, 1, 101, 'MLT', 1, 1, 'Greetings', 'Powitania', 'Read the question and choose the correct answer.', 4, 0, 0),
  (2, 1, 102, 'LMC', 1, 1, 'Numbers', 'Liczby', 'Listen and choose the correct answer. Tap the question to listen again.', 3, 0, 0),
  (3, 1, 103, 'STM', 1, 1, 'The verb "to be"', 'Czasownik "to be"', 'Choose the correct words to complete the sentence.', 3, 0, 0),
  (4, 1, 104, 'WRD', 1, 1, 'Simple sentences', 'Proste zdania', 'Put the words in the correct order.', 3, 0, 0),
  (5, 1, 105, 'MPD', 0, 1, 'Colours', 'Kolory', 'Look at the picture and choose the correct word.', 3, 0, 0),
  (6, 1, 106, 'WPD', 0, 1, 'Shapes', 'Kształty', 'Look at the picture and write the word in English.', 3, 0, 0),
  (7, 1, 107, 'DIC', 0, 2, 'Days of the week', 'Dni tygodnia', 'Listen and write what you hear.', 3, 0, 0),
  (8, 2, 201, 'MLT', 0, 2, 'Irregular verbs', 'Czasowniki nieregularne', 'Read the question and choose the correct answer.', 3, 0, 0),
  (9, 2, 202, 'STM', 0, 2, 'Prepositions of time', 'Przyimki czasu', 'Choose the correct words to complete the sentence.', 3, 0, 0),
  (10, 2, 203, 'WRD', 0, 2, 'Questions', 'Pytania', 'Put the words in the correct order.', 3, 0, 0),
  (11, 2, 204, 'LMC', 0, 2, 'Telling the time', 'Podawanie godziny', 'Listen and choose the correct answer. Tap the question to listen again.', 3, 0, 0),
  (12, 2, 205, 'DIC', 1, 2, 'Short sentences', 'Krótkie zdania', 'Listen and write what you hear.', 4, 0, 0),
  (13, 2, 206, 'PMD', 0, 2, 'Clothes', 'Ubrania', 'Drag each word to the matching picture.', 3, 0, 0),
  (14, 3, 301, 'MPD', 1, 1, 'Fruit', 'Owoce', 'Look at the picture and choose the correct word.', 3, 0, 0),
  (15, 3, 302, 'WPD', 1, 1, 'Vegetables', 'Warzywa', 'Look at the picture and write the word in English.', 7, 0, 0),
  (16, 3, 303, 'PMD', 0, 2, 'In the kitchen', 'W kuchni', 'Drag each word to the matching picture.', 3, 0, 0),
  (17, 3, 304, 'MLT', 0, 2, 'At the restaurant', 'W restauracji', 'Read the question and choose the correct answer.', 3, 0, 0),
  (18, 3, 305, 'DIC', 0, 3, 'Ordering food', 'Zamawianie jedzenia', 'Listen and write what you hear.', 3, 0, 0),
  (19, 3, 306, 'STM', 0, 2, 'Some and any', 'Some i any', 'Choose the correct words to complete the sentence.', 3, 0, 0),
  (20, 4, 401, 'PMD', 1, 1, 'Farm animals', 'Zwierzęta gospodarskie', 'Drag each word to the matching picture.', 3, 0, 0),
  (21, 4, 402, 'MPD', 0, 1, 'Pets', 'Zwierzęta domowe', 'Look at the picture and choose the correct word.', 3, 0, 0),
  (22, 4, 403, 'WPD', 0, 2, 'Wild animals', 'Dzikie zwierzęta', 'Look at the picture and write the word in English.', 3, 0, 0),
  (23, 4, 404, 'LMC', 0, 2, 'Animal names', 'Nazwy zwierząt', 'Listen and choose the correct answer. Tap the question to listen again.', 3, 0, 0),
  (24, 4, 405, 'STM', 0, 3, 'Animal facts', 'Ciekawostki o zwierzętach', 'Choose the correct words to complete the sentence.', 3, 0, 0),
  (25, 4, 406, 'WRD', 0, 3, 'Describing animals', 'Opisywanie zwierząt', 'Put the words in the correct order.', 3, 0, 0);

-- ---------------------------------------------------------------- questions and answers
-- Formats, by type (Wave paths under sounds/, Picture paths under img/):
--   MLT, LMC, MPD  one answer row holding every choice joined by ':::'; CorrectAnswer is the
--                  1-based number of the right choice, whose sound is the row's Wave.
--                  LMC: the question's Wave is played; MPD: the question's Picture is shown.
--   PMD            three or four answers a question, each with its Picture, text and Wave.
--   WPD            the question's Picture; answers 'shown text:::regex' (case-insensitive, with Wave).
--   DIC            the question's Wave is dictated; answers are the accepted texts (with Wave).
--   STM            the question holds ':::<AnswerID>:::' gaps; that answer is 'right;wrong;wrong'.
--   WRD            the question is the sentence; answers are other correct orders of its words.
-- CorrectAnswer is also 1 where the screen does not use it: QuestionActivity parses it as a number.

-- Drill 1, MLT: Greetings (course 1, free, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (1, 1, 'Someone says "Good morning!" What do you answer?', 1, NULL, NULL),
  (1, 2, 'Someone says "Thank you!" What do you answer?', 3, NULL, NULL),
  (1, 3, 'Someone says "How are you?" What do you answer?', 2, NULL, NULL),
  (1, 4, 'Someone says "Goodbye!" What do you answer?', 4, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (1, 1, 1, 'Good morning!:::Good night!:::Goodbye!:::You''re welcome!', 'sentences/good_morning.wav', NULL),
  (1, 2, 1, 'Hello!:::Sorry!:::You''re welcome!:::Good morning!', 'sentences/youre_welcome.wav', NULL),
  (1, 3, 1, 'I''m ten.:::Fine, thanks.:::Yes, please.:::It''s Monday.', 'sentences/fine_thanks.wav', NULL),
  (1, 4, 1, 'Good morning!:::Thank you!:::Nice to meet you!:::Bye! See you tomorrow!', 'sentences/bye_see_you_tomorrow.wav', NULL);

-- Drill 2, LMC: Numbers (course 1, free, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (2, 1, 'Which number do you hear?', 1, 'words/seven.wav', NULL),
  (2, 2, 'Which number do you hear?', 3, 'words/thirteen.wav', NULL),
  (2, 3, 'Which number do you hear?', 2, 'words/twelve.wav', NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (2, 1, 1, 'seven:::eleven:::seventeen:::seventy', 'words/seven.wav', NULL),
  (2, 2, 1, 'three:::thirty:::thirteen:::twenty', 'words/thirteen.wav', NULL),
  (2, 3, 1, 'two:::twelve:::twenty:::eleven', 'words/twelve.wav', NULL);

-- Drill 3, STM: The verb "to be" (course 1, free, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (3, 1, 'I :::1::: a student.', 1, NULL, NULL),
  (3, 2, 'My sister :::1::: ten years old.', 1, NULL, NULL),
  (3, 3, 'They :::1::: from Poland and we :::2::: from England.', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (3, 1, 1, 'am;is;are', NULL, NULL),
  (3, 2, 1, 'is;am;are', NULL, NULL),
  (3, 3, 1, 'are;is;am', NULL, NULL),
  (3, 3, 2, 'are;am;is', NULL, NULL);

-- Drill 4, WRD: Simple sentences (course 1, free, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (4, 1, 'I like green apples.', 1, NULL, NULL),
  (4, 2, 'Tom and Anna are friends.', 1, NULL, NULL),
  (4, 3, 'This is my new bag.', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (4, 2, 1, 'Anna and Tom are friends.', NULL, NULL);

-- Drill 5, MPD: Colours (course 1, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (5, 1, 'What colour is it?', 1, NULL, 'colours/red.png'),
  (5, 2, 'What colour is it?', 2, NULL, 'colours/blue.png'),
  (5, 3, 'What colour is it?', 4, NULL, 'colours/yellow.png');
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (5, 1, 1, 'red:::blue:::green:::yellow', 'words/red.wav', NULL),
  (5, 2, 1, 'green:::blue:::black:::brown', 'words/blue.wav', NULL),
  (5, 3, 1, 'white:::orange:::pink:::yellow', 'words/yellow.wav', NULL);

-- Drill 6, WPD: Shapes (course 1, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (6, 1, 'What is it?', 1, NULL, 'shapes/circle.png'),
  (6, 2, 'What is it?', 1, NULL, 'shapes/square.png'),
  (6, 3, 'What is it?', 1, NULL, 'shapes/triangle.png');
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (6, 1, 1, 'a circle:::^(a )?circle\.?$', 'words/circle.wav', NULL),
  (6, 2, 1, 'a square:::^(a )?square\.?$', 'words/square.wav', NULL),
  (6, 3, 1, 'a triangle:::^(a )?triangle\.?$', 'words/triangle.wav', NULL);

-- Drill 7, DIC: Days of the week (course 1, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (7, 1, 'The first day of the working week.', 1, 'words/monday.wav', NULL),
  (7, 2, 'The day after Tuesday.', 1, 'words/wednesday.wav', NULL),
  (7, 3, 'The day before Sunday.', 1, 'words/saturday.wav', NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (7, 1, 1, 'Monday', 'words/monday.wav', NULL),
  (7, 2, 1, 'Wednesday', 'words/wednesday.wav', NULL),
  (7, 3, 1, 'Saturday', 'words/saturday.wav', NULL);

-- Drill 8, MLT: Irregular verbs (course 2, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (8, 1, 'What is the past simple of "go"?', 2, NULL, NULL),
  (8, 2, 'What is the past simple of "eat"?', 1, NULL, NULL),
  (8, 3, 'What is the past simple of "buy"?', 3, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (8, 1, 1, 'goed:::went:::gone:::going', 'words/went.wav', NULL),
  (8, 2, 1, 'ate:::eated:::eaten:::eats', 'words/ate.wav', NULL),
  (8, 3, 1, 'buyed:::brought:::bought:::buying', 'words/bought.wav', NULL);

-- Drill 9, STM: Prepositions of time (course 2, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (9, 1, 'I get up :::1::: seven o''clock.', 1, NULL, NULL),
  (9, 2, 'My birthday is :::1::: May.', 1, NULL, NULL),
  (9, 3, 'We don''t go to school :::1::: Sundays.', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (9, 1, 1, 'at;in;on', NULL, NULL),
  (9, 2, 1, 'in;on;at', NULL, NULL),
  (9, 3, 1, 'on;in;at', NULL, NULL);

-- Drill 10, WRD: Questions (course 2, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (10, 1, 'Where do you live?', 1, NULL, NULL),
  (10, 2, 'What time is it?', 1, NULL, NULL),
  (10, 3, 'Do you like tea or coffee?', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (10, 3, 1, 'Do you like coffee or tea?', NULL, NULL);

-- Drill 11, LMC: Telling the time (course 2, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (11, 1, 'What time is it?', 1, 'sentences/half_past_two.wav', NULL),
  (11, 2, 'What time is it?', 2, 'sentences/quarter_to_five.wav', NULL),
  (11, 3, 'What time is it?', 3, 'sentences/ten_past_six.wav', NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (11, 1, 1, 'It''s half past two.:::It''s half past three.:::It''s quarter past two.:::It''s two o''clock.', 'sentences/half_past_two.wav', NULL),
  (11, 2, 1, 'It''s quarter past five.:::It''s quarter to five.:::It''s five o''clock.:::It''s half past four.', 'sentences/quarter_to_five.wav', NULL),
  (11, 3, 1, 'It''s ten to six.:::It''s six o''clock.:::It''s ten past six.:::It''s ten past seven.', 'sentences/ten_past_six.wav', NULL);

-- Drill 12, DIC: Short sentences (course 2, free, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (12, 1, 'How do you feel before lunch?', 1, 'sentences/im_hungry.wav', NULL),
  (12, 2, 'A tourist asks the way.', 1, 'sentences/where_is_the_station.wav', NULL),
  (12, 3, 'About her favourite drinks.', 1, 'sentences/she_doesnt_like_milk.wav', NULL),
  (12, 4, 'A question about age.', 1, 'sentences/how_old_are_you.wav', NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (12, 1, 1, 'I''m hungry.', 'sentences/im_hungry.wav', NULL),
  (12, 1, 2, 'I am hungry.', NULL, NULL),
  (12, 2, 1, 'Where is the station?', 'sentences/where_is_the_station.wav', NULL),
  (12, 3, 1, 'She doesn''t like milk.', 'sentences/she_doesnt_like_milk.wav', NULL),
  (12, 3, 2, 'She does not like milk.', NULL, NULL),
  (12, 4, 1, 'How old are you?', 'sentences/how_old_are_you.wav', NULL);

-- Drill 13, PMD: Clothes (course 2, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (13, 1, 'Clothes 1', 1, NULL, NULL),
  (13, 2, 'Clothes 2', 1, NULL, NULL),
  (13, 3, 'Clothes 3', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (13, 1, 1, 'shirt', 'words/shirt.wav', 'clothes/shirt.png'),
  (13, 1, 2, 'skirt', 'words/skirt.wav', 'clothes/skirt.png'),
  (13, 1, 3, 'hat', 'words/hat.wav', 'clothes/hat.png'),
  (13, 1, 4, 'coat', 'words/coat.wav', 'clothes/coat.png'),
  (13, 2, 1, 'dress', 'words/dress.wav', 'clothes/dress.png'),
  (13, 2, 2, 'scarf', 'words/scarf.wav', 'clothes/scarf.png'),
  (13, 2, 3, 'sock', 'words/sock.wav', 'clothes/sock.png'),
  (13, 2, 4, 'jacket', 'words/jacket.wav', 'clothes/jacket.png'),
  (13, 3, 1, 'jeans', 'words/jeans.wav', 'clothes/jeans.png'),
  (13, 3, 2, 'boots', 'words/boots.wav', 'clothes/boots.png'),
  (13, 3, 3, 'gloves', 'words/gloves.wav', 'clothes/gloves.png'),
  (13, 3, 4, 'jumper', 'words/jumper.wav', 'clothes/jumper.png');

-- Drill 14, MPD: Fruit (course 3, free, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (14, 1, 'What is it?', 1, NULL, 'food/apple.png'),
  (14, 2, 'What is it?', 2, NULL, 'food/banana.png'),
  (14, 3, 'What is it?', 3, NULL, 'food/orange.png');
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (14, 1, 1, 'apple:::banana:::orange:::pear', 'words/apple.wav', NULL),
  (14, 2, 1, 'lemon:::banana:::grape:::plum', 'words/banana.wav', NULL),
  (14, 3, 1, 'cherry:::pear:::orange:::peach', 'words/orange.wav', NULL);

-- Drill 15, WPD: Vegetables (course 3, free, difficulty 1); seven questions, so that every
-- test mark 1-6 can be reached (MarkInfo 40: one question more passes a threshold each time).
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (15, 1, 'What is it?', 1, NULL, 'food/carrot.png'),
  (15, 2, 'What is it?', 1, NULL, 'food/potato.png'),
  (15, 3, 'What is it?', 1, NULL, 'food/tomato.png'),
  (15, 4, 'What is it?', 1, NULL, 'food/onion.png'),
  (15, 5, 'What is it?', 1, NULL, 'food/cucumber.png'),
  (15, 6, 'What is it?', 1, NULL, 'food/pepper.png'),
  (15, 7, 'What is it?', 1, NULL, 'food/cabbage.png');
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (15, 1, 1, 'a carrot:::^(a )?carrot\.?$', 'words/carrot.wav', NULL),
  (15, 2, 1, 'a potato:::^(a )?potato\.?$', 'words/potato.wav', NULL),
  (15, 3, 1, 'a tomato:::^(a )?tomato\.?$', 'words/tomato.wav', NULL),
  (15, 4, 1, 'an onion:::^(an )?onion\.?$', 'words/onion.wav', NULL),
  (15, 5, 1, 'a cucumber:::^(a )?cucumber\.?$', 'words/cucumber.wav', NULL),
  (15, 6, 1, 'a pepper:::^(a )?pepper\.?$', 'words/pepper.wav', NULL),
  (15, 7, 1, 'a cabbage:::^(a )?cabbage\.?$', 'words/cabbage.wav', NULL);

-- Drill 16, PMD: In the kitchen (course 3, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (16, 1, 'Kitchen 1', 1, NULL, NULL),
  (16, 2, 'Kitchen 2', 1, NULL, NULL),
  (16, 3, 'Kitchen 3', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (16, 1, 1, 'cup', 'words/cup.wav', 'kitchen/cup.png'),
  (16, 1, 2, 'plate', 'words/plate.wav', 'kitchen/plate.png'),
  (16, 1, 3, 'spoon', 'words/spoon.wav', 'kitchen/spoon.png'),
  (16, 1, 4, 'fork', 'words/fork.wav', 'kitchen/fork.png'),
  (16, 2, 1, 'knife', 'words/knife.wav', 'kitchen/knife.png'),
  (16, 2, 2, 'glass', 'words/glass.wav', 'kitchen/glass.png'),
  (16, 2, 3, 'bowl', 'words/bowl.wav', 'kitchen/bowl.png'),
  (16, 3, 1, 'fridge', 'words/fridge.wav', 'kitchen/fridge.png'),
  (16, 3, 2, 'cooker', 'words/cooker.wav', 'kitchen/cooker.png'),
  (16, 3, 3, 'sink', 'words/sink.wav', 'kitchen/sink.png'),
  (16, 3, 4, 'kettle', 'words/kettle.wav', 'kitchen/kettle.png');

-- Drill 17, MLT: At the restaurant (course 3, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (17, 1, 'The waiter asks: "Are you ready to order?" You answer:', 1, NULL, NULL),
  (17, 2, 'You want to pay. What do you say?', 2, NULL, NULL),
  (17, 3, 'Which of these is a drink?', 3, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (17, 1, 1, 'Yes, I''d like the soup, please.:::Yes, I''m ready to cook.:::No, I''m the waiter.:::Yes, the bill is ready.', 'sentences/soup_please.wav', NULL),
  (17, 2, 1, 'Can I have the menu, please?:::Can I have the bill, please?:::Where is the kitchen?:::Is it cold?', 'sentences/bill_please.wav', NULL),
  (17, 3, 1, 'bread:::cheese:::juice:::soup', 'words/juice.wav', NULL);

-- Drill 18, DIC: Ordering food (course 3, difficulty 3)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (18, 1, 'You order your lunch.', 1, 'sentences/chicken_soup.wav', NULL),
  (18, 2, 'You are thirsty.', 1, 'sentences/glass_of_water.wav', NULL),
  (18, 3, 'You tell the waiter that you can order now.', 1, 'sentences/ready_to_order.wav', NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (18, 1, 1, 'I''d like some chicken soup.', 'sentences/chicken_soup.wav', NULL),
  (18, 1, 2, 'I would like some chicken soup.', NULL, NULL),
  (18, 2, 1, 'Could I have a glass of water, please?', 'sentences/glass_of_water.wav', NULL),
  (18, 3, 1, 'We''re ready to order.', 'sentences/ready_to_order.wav', NULL),
  (18, 3, 2, 'We are ready to order.', NULL, NULL);

-- Drill 19, STM: Some and any (course 3, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (19, 1, 'There is :::1::: milk in the fridge.', 1, NULL, NULL),
  (19, 2, 'Are there :::1::: eggs in the box?', 1, NULL, NULL),
  (19, 3, 'I''d like :::1::: apple and :::2::: bread.', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (19, 1, 1, 'some;any;a', NULL, NULL),
  (19, 2, 1, 'any;a;an', NULL, NULL),
  (19, 3, 1, 'an;a;any', NULL, NULL),
  (19, 3, 2, 'some;a;an', NULL, NULL);

-- Drill 20, PMD: Farm animals (course 4, free, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (20, 1, 'Farm animals 1', 1, NULL, NULL),
  (20, 2, 'Farm animals 2', 1, NULL, NULL),
  (20, 3, 'Farm animals 3', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (20, 1, 1, 'cow', 'animals/cow.wav', 'animals/cow.png'),
  (20, 1, 2, 'pig', 'animals/pig.wav', 'animals/pig.png'),
  (20, 1, 3, 'horse', 'animals/horse.wav', 'animals/horse.png'),
  (20, 1, 4, 'sheep', 'animals/sheep.wav', 'animals/sheep.png'),
  (20, 2, 1, 'hen', 'animals/hen.wav', 'animals/hen.png'),
  (20, 2, 2, 'duck', 'animals/duck.wav', 'animals/duck.png'),
  (20, 2, 3, 'goat', 'animals/goat.wav', 'animals/goat.png'),
  (20, 2, 4, 'donkey', 'animals/donkey.wav', 'animals/donkey.png'),
  (20, 3, 1, 'goose', 'animals/goose.wav', 'animals/goose.png'),
  (20, 3, 2, 'turkey', 'animals/turkey.wav', 'animals/turkey.png'),
  (20, 3, 3, 'lamb', 'animals/lamb.wav', 'animals/lamb.png'),
  (20, 3, 4, 'rabbit', 'animals/rabbit.wav', 'animals/rabbit.png');

-- Drill 21, MPD: Pets (course 4, difficulty 1)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (21, 1, 'What animal is it?', 1, NULL, 'animals/cat.png'),
  (21, 2, 'What animal is it?', 2, NULL, 'animals/dog.png'),
  (21, 3, 'What animal is it?', 3, NULL, 'animals/parrot.png');
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (21, 1, 1, 'cat:::dog:::mouse:::fish', 'animals/cat.wav', NULL),
  (21, 2, 1, 'parrot:::dog:::hamster:::cat', 'animals/dog.wav', NULL),
  (21, 3, 1, 'mouse:::hamster:::parrot:::dog', 'animals/parrot.wav', NULL);

-- Drill 22, WPD: Wild animals (course 4, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (22, 1, 'What is it?', 1, NULL, 'animals/lion.png'),
  (22, 2, 'What is it?', 1, NULL, 'animals/bear.png'),
  (22, 3, 'What is it?', 1, NULL, 'animals/snake.png');
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (22, 1, 1, 'a lion:::^(a )?lion\.?$', 'animals/lion.wav', NULL),
  (22, 2, 1, 'a bear:::^(a )?bear\.?$', 'animals/bear.wav', NULL),
  (22, 3, 1, 'a snake:::^(a )?snake\.?$', 'animals/snake.wav', NULL);

-- Drill 23, LMC: Animal names (course 4, difficulty 2)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (23, 1, 'Which animal do you hear?', 1, 'animals/elephant.wav', NULL),
  (23, 2, 'Which animal do you hear?', 2, 'animals/monkey.wav', NULL),
  (23, 3, 'Which animal do you hear?', 3, 'animals/giraffe.wav', NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (23, 1, 1, 'elephant:::element:::elegant:::eleven', 'animals/elephant.wav', NULL),
  (23, 2, 1, 'donkey:::monkey:::money:::turkey', 'animals/monkey.wav', NULL),
  (23, 3, 1, 'gorilla:::goat:::giraffe:::garage', 'animals/giraffe.wav', NULL);

-- Drill 24, STM: Animal facts (course 4, difficulty 3)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (24, 1, 'A spider has eight :::1:::.', 1, NULL, NULL),
  (24, 2, 'Bats sleep :::1::: the day and fly :::2::: night.', 1, NULL, NULL),
  (24, 3, 'An elephant is :::1::: than a horse.', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (24, 1, 1, 'legs;arms;wings', NULL, NULL),
  (24, 2, 1, 'during;while;since', NULL, NULL),
  (24, 2, 2, 'at;in;on', NULL, NULL),
  (24, 3, 1, 'bigger;big;biggest', NULL, NULL);

-- Drill 25, WRD: Describing animals (course 4, difficulty 3)
INSERT INTO Questions (DrillID, QuestionID, Question, CorrectAnswer, Wave, Picture) VALUES
  (25, 1, 'The black cat is sleeping.', 1, NULL, NULL),
  (25, 2, 'A cow eats grass and hay.', 1, NULL, NULL),
  (25, 3, 'My dog can run very fast.', 1, NULL, NULL);
INSERT INTO Answers (DrillID, QuestionID, AnswerID, Answer, Wave, Picture) VALUES
  (25, 2, 1, 'A cow eats hay and grass.', NULL, NULL);

COMMIT;
