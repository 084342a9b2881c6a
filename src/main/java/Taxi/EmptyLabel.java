package Taxi;

final class EmptyLabel {
	/**
	 * Written as the name in all eight slots of a newly created score table.
	 */
	static String empty = "пусто"; // подпись пустой записи в таблице рекордов
}
